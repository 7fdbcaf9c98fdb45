/*
 * Checks the ringtone screen's latest-apps list against a local feed server on port 8765. When the
 * feed answers, the rows and their icons appear, and clicking a row opens that app's market link
 * or shows an error toast when nothing can handle the link. When the feed is down or malformed,
 * the list stays hidden and the error is logged. Each test that starts the server keeps it in a
 * field so the after-hook can stop it and free the port. Background loading is awaited by polling,
 * alternating real sleeps with main-looper time.
 */
package com.app.ringtonesnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ringtonesnew.helpers.LatestAppsParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParserException;

import java.util.function.BooleanSupplier;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class LatestAppsTest extends AppTest {

    /**
     * Set only once a test starts the server; in the down-feed test it is still null during the
     * first half.
     */
    private HttpServer feed;

    @After
    public void stopFeed() {
        // stop(0) closes at once without waiting for open exchanges, so the port is free before
        // the next test binds it again.
        if (feed != null)
            feed.stop(0);
    }

    @Test
    public void theFeedsAppsSlideUpUnderTheGrid() throws Exception {
        feed = FeedServer.start(8765);
        ListView list = openRingtones().findViewById(R.id.latestAppList);
        // Both checks are needed: the list turns visible only after the feed is parsed, and three
        // children means every row is laid out.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
        String[] titles = {"Sample Clock", "Sample Notes", "Sample Weather"};
        for (int i = 0; i < titles.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.appName)).getText());
            // Icons arrive after the titles, so each row's icon is polled separately until its
            // bitmap is set.
            waitFor(() -> ((BitmapDrawable) ((ImageView) row.findViewById(R.id.appIcon)).getDrawable()).getBitmap() != null);
        }
    }

    @Test
    public void anAppOpensItsMarketLinkOrSaysThatNothingCan() throws Exception {
        feed = FeedServer.start(8765);
        RingtonesActivity ringtones = openRingtones();
        ListView list = ringtones.findViewById(R.id.latestAppList);
        waitFor(() -> list.getChildCount() == 3);
        // Clicks position 1, Sample Notes, whose market link carries the notes package id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Uri.parse("market://details?id=com.app.sample.notes"), shadowOf(ringtones).getNextStartedActivity().getData());

        // From here on, Robolectric makes startActivity throw when no activity resolves the
        // intent, so the same click takes the app's gp_error toast path instead.
        shadowOf(app).checkActivities(true);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(app.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheFeedDownOrMalformedNoListShowsAndTheErrorIsLogged() throws Exception {
        ListView list = openRingtones().findViewById(R.id.latestAppList);
        // No server is listening yet, so the fetch fails; any RNG_LOG entry shows that the failure
        // has been handled.
        waitFor(() -> !ShadowLog.getLogsForTag("RNG_LOG").isEmpty());
        assertEquals(View.GONE, list.getVisibility());

        feed = FeedServer.start(8765);
        // The parser is given a PNG address, so parseXML is expected to throw, and appTitles
        // staying null shows that no partial list is kept.
        LatestAppsParser parser = new LatestAppsParser(app, 0, "http://localhost:8765/icons/clock.png");
        try {
            parser.parseXML(app);
            fail();
        } catch (XmlPullParserException e) {
            assertNull(parser.appTitles);
        }
    }

    /**
     * Runs the main looper until the background work has answered, 10 s at the most.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep plus 10 ms of looper time. The sleep lets the
        // server and network threads answer, and the idle delivers their posted results.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        // Rechecked after the loop so that a timeout fails with "no answer" rather than letting
        // the test continue on a half-loaded screen.
        assertFalse("no answer", !done.getAsBoolean());
    }
}
