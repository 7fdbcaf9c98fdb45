package com.app.ringtonesnew.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.app.ringtonesnew.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of the latest apps list: each app's title and its icon, loaded once from its link.
 */
public class LatestAppListAdapter extends ArrayAdapter<String> {

    private List<String> iconLinks;
    /**
     * Icons by link; a link is in the map from the start of its download, so it is fetched once.
     */
    private HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

    public LatestAppListAdapter(Context context, List<String> titles, List<String> iconLinks, List<String> marketLinks) {
        super(context, R.layout.latest_app_item, R.id.appName, titles);
        this.iconLinks = iconLinks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ImageView icon = (ImageView) row.findViewById(R.id.appIcon);
        String link = iconLinks.get(position);

        // The tag tells a finished download whether the row still shows the same app.
        icon.setTag(link);
        icon.setImageBitmap(icons.get(link));
        if (!icons.containsKey(link)) {
            icons.put(link, null);
            new IconDownload(icon, link).execute();
        }
        return row;
    }

    private class IconDownload extends AsyncTask<Void, Void, Bitmap> {
        private ImageView icon;
        private String link;

        IconDownload(ImageView icon, String link) {
            this.icon = icon;
            this.link = link;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                InputStream in = new URL(link).openStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            icons.put(link, bitmap);
            if (link.equals(icon.getTag()))
                icon.setImageBitmap(bitmap);
        }
    }
}
