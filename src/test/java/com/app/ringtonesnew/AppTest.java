package com.app.ringtonesnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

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
    protected final SharedPreferences prefs = app.getSharedPreferences("shared_prefs", 0);

    protected StartActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return shown(Robolectric.buildActivity(StartActivity.class, intent).setup().get());
    }

    /**
     * The home screen, after choosing personalised ads on a first run.
     */
    protected MainActivity startHome() {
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
        MainActivity home = startHome();
        home.findViewById(R.id.ringtonesButton).performClick();
        RingtonesActivity ringtones = next(home, RingtonesActivity.class);
        idle(1100);
        return ringtones;
    }

    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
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
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(20);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
