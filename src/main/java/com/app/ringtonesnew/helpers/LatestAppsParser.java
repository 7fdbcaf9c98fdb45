package com.app.ringtonesnew.helpers;

import android.content.Context;
import android.util.Xml;

import com.app.ringtonesnew.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the latest apps feed and reads each app's title, icon link and market link. The feed
 * is <apps><app><title/><icon/><market/></app>...</apps>.
 */
public class LatestAppsParser {

    public ArrayList<String> appTitles, appIconLinks, appMarketLinks;

    private int timeout;
    private String feedUrl;

    /**
     * timeout is in ms, 0 for none; a null feedUrl reads the app's own feed.
     */
    public LatestAppsParser(Context context, int timeout, String feedUrl) {
        this.timeout = timeout;
        this.feedUrl = feedUrl != null ? feedUrl : context.getString(R.string.latest_apps_url);
    }

    /**
     * Throws when the download or the parse fails; the lists are set only on success.
     */
    public void parseXML(Context context) throws IOException, XmlPullParserException {
        ArrayList<String> titles = new ArrayList<String>(), iconLinks = new ArrayList<String>(), marketLinks = new ArrayList<String>();

        URLConnection connection = new URL(feedUrl).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        InputStream in = connection.getInputStream();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                if (parser.getName().equals("title"))
                    titles.add(parser.nextText());
                else if (parser.getName().equals("icon"))
                    iconLinks.add(parser.nextText());
                else if (parser.getName().equals("market"))
                    marketLinks.add(parser.nextText());
            }
        } finally {
            in.close();
        }

        appTitles = titles;
        appIconLinks = iconLinks;
        appMarketLinks = marketLinks;
    }
}
