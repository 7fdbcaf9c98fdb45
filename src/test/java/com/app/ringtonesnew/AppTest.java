/*
 * Base of the app's Robolectric tests. Screens are reached the way a user reaches them: launch()
 * builds StartActivity from the launcher intent, and next() builds each following activity from
 * the intent the previous one started, so the consent flow and any extras run as in the app. Work
 * posted to the main looper runs only when idle() moves its clock, so each step is followed by an
 * idle.
 */
package com.app.ringtonesnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.ringtonesnew.adapters.RingtoneAdapter;

import com.app.ringtonesnew.start.ConsentAds;
import com.app.ringtonesnew.start.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the app as Android does and follows the activities it starts.
 */
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file that ConsentAds keeps the consent choice in, so tests can read and seed stored
     * state through it.
     */
    protected final SharedPreferences prefs = app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

    protected StartActivity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected static StartActivity start(Intent intent) {
        return shown(Robolectric.buildActivity(StartActivity.class, intent).setup().get());
    }

    /**
     * The home screen, after choosing personalised ads on a first run.
     */
    protected MainActivity startHome() {
        // Read before launching: the consent dialog shows only while no choice is stored, and
        // tapping without one would hit whatever alert dialog showed last.
        boolean firstRun = !ConsentAds.isChosen(app);
        StartActivity start = launch();
        if (firstRun)
            answer(AlertDialog.BUTTON_POSITIVE);
        return next(start, MainActivity.class);
    }

    /**
     * The ringtones screen, opened by the home screen's button, once its ads have answered.
     */
    protected RingtonesActivity openRingtones() {
        return openRingtones(startHome());
    }

    protected static RingtonesActivity openRingtones(MainActivity home) {
        home.findViewById(R.id.ringtonesButton).performClick();
        RingtonesActivity ringtones = next(home, RingtonesActivity.class);
        idle(1100);
        return ringtones;
    }

    /**
     * Fails the assertion when the started activity is of another type; when nothing was started,
     * the null intent throws instead.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so the new activity sees what its caller put in it.
        return shown(Robolectric.buildActivity(type, intent).setup().get());
    }

    /**
     * After the activity's first frame.
     */
    private static <T extends Activity> T shown(T activity) {
        idle(20);
        return activity;
    }

    /**
     * Taps a button of the alert dialog that shows last.
     */
    protected static void answer(int button) {
        // Alert dialog buttons deliver their clicks through a message on the main looper, so the
        // idle lets the button's listener run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(20);
    }

    /**
     * The grid's tile of the ringtone at position.
     */
    protected static View tile(RingtonesActivity ringtones, int position) {
        RecyclerView grid = ringtones.findViewById(R.id.ringtoneView);
        RingtoneAdapter adapter = (RingtoneAdapter) grid.getAdapter();
        // Only children currently laid out are searched, so a position off screen throws; rows of
        // other view types are skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            int row = grid.getChildAdapterPosition(grid.getChildAt(i));
            if (adapter.getItemViewType(row) == 0 && adapter.getPosition(row) == position)
                return grid.getChildAt(i);
        }
        throw new AssertionError("no tile for " + position);
    }

    /**
     * The drawable resource that an ImageView shows.
     */
    protected static int drawable(View view, int id) {
        // Compared with an R.drawable id, since the shadow records the resource the drawable was
        // created from.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static void idle(long millis) {
        // idle(0) runs only what is already due; a larger value also runs delayed work whose time
        // comes within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
