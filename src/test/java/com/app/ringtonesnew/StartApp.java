/*
 * Robolectric hosts the app so its screens can be inspected from the command line. Each activity
 * the app starts replaces the one reported, which makes the last screen reached the one printed
 * and drawn. NATIVE graphics mode makes draw produce real pixels for the saved picture. The tap
 * lookup and the printing both walk the view tree depth-first.
 */
package com.app.ringtonesnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does, with Robolectric as the host: the manifest's launcher by its
 * launch intent, then each activity it starts, the main looper running 10 s of app time each.
 * -Dtap=TEXT taps the view with that text in a dialog that shows, as a user would. It prints the
 * screen it leads to and saves its picture as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the manifest's launcher activity the way a home screen does.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String tap = System.getProperty("tap");
        Activity activity = null;
        while (intent != null) {
            // setup() runs create, start, post-create, resume and visible, so the activity is on
            // screen before looper time passes.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog that is still showing is searched; a dismissed latest dialog is left
            // alone.
            if (tap != null && dialog != null && dialog.isShowing()) {
                View view = find(dialog.getWindow().getDecorView(), tap);
                if (view != null)
                    view.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }
            // getNextStartedActivity consumes the intent, so each started activity is followed
            // once, and the loop stops at the first screen that starts nothing.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        System.out.println("Screen: " + activity.getClass().getName());
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's laid-out size, so the whole window fits.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("Dialog:");
            print(window);
            // Centres the dialog over the screen; for example, a 1080x1920 screen and a 900x600
            // dialog translate by (90, 660).
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static View find(View view, String text) {
        // contentEquals compares against the view's CharSequence text, so styled text matches too;
        // the first match depth-first wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees print
        // nothing.
        if (!view.isShown())
            return;
        // Empty texts are skipped so only readable labels are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }
}
