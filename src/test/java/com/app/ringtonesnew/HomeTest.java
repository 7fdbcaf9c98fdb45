/*
 * Checks the home screen's flows end to end: the first-run consent dialog, the stored unlock count
 * and the alarm start, the rate, share and more-apps links with their fallbacks, the privacy
 * policy choice, the exit dialog with its interstitial, and the native ads and banner. Outside
 * links are checked with checkActivities(true), under which starting a link that no activity
 * handles fails, and canOpen() registers a handler for one link at a time. Network loss is
 * simulated by clearing the active network info that isNetworkAvailable() reads.
 */
package com.app.ringtonesnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ringtonesnew.dialogs.ExitDialog;
import com.app.ringtonesnew.helpers.UIApplication;
import com.app.ringtonesnew.start.StartActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Test
    public void consentIsAskedOnTheFirstRunOnlyThenHomeOpens() {
        StartActivity start = launch();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        // Until the dialog is answered, StartActivity starts nothing.
        assertNull(shadowOf(start).getNextStartedActivity());

        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(start.isFinishing());
        MainActivity home = next(start, MainActivity.class);
        assertEquals(app.getString(R.string.app_name), ((TextView) home.findViewById(R.id.appTitle)).getText());

        StartActivity again = launch();
        // With a choice stored no new alert dialog appears, so the latest one is still the first
        // run's.
        assertSame(consent, ShadowAlertDialog.getLatestAlertDialog());
        next(again, MainActivity.class);
    }

    @Test
    public void firstLaunchStoresTheDefaultCountAndStartsTheAlarmLaterLaunchesKeepTheCount() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        startHome();
        // For example, twelve ringtones with three notifications give a stored count of nine.
        int defaultCount = UIApplication.TOTAL_NUM_OF_RINGTONES - UIApplication.NUM_OF_NOTIFICATIONS;
        assertEquals(defaultCount, prefs.getInt("Unlocked", -1));
        assertEquals(defaultCount, UIApplication.NUM_OF_UNLOCKED_RNGS);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Cancelled so that the empty check below shows whether the second launch schedules an
        // alarm of its own.
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        prefs.edit().putInt("Unlocked", defaultCount + 1).apply();
        startHome();
        assertEquals(defaultCount + 1, UIApplication.NUM_OF_UNLOCKED_RNGS);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // An install from before versionCode 40 with ringtones still locked gets the alarm once.
        prefs.edit().putInt("versionCode", 1).apply();
        startHome();
        assertEquals(defaultCount + 1, prefs.getInt("Unlocked", -1));
        assertEquals(40, prefs.getInt("versionCode", -1));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void rateTriesTheMarketThenTheWebThenShowsAnError() {
        MainActivity home = startHome();
        // With checkActivities on, startActivity fails for a link that no activity handles, which
        // the app answers with the error toast.
        shadowOf(app).checkActivities(true);
        String market = "market://details?id=" + app.getPackageName();
        String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();

        home.findViewById(R.id.rateLayout).performClick();
        assertEquals(app.getString(R.string.rating_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("rateCounter", 0));

        // Web is registered first, so the first pass shows the fall back from the market link to
        // the web link; once the market link resolves too, it is the one opened. Either success
        // sets rateCounter to 100.
        for (String link : new String[]{web, market}) {
            canOpen(link);
            home.findViewById(R.id.rateLayout).performClick();
            assertEquals(Uri.parse(link), shadowOf(home).getNextStartedActivity().getData());
            assertEquals(100, prefs.getInt("rateCounter", 0));
        }
    }

    @Test
    public void shareOffersTheAppLinkAndMoreAppsOpensTheStoreSearch() {
        MainActivity home = startHome();
        home.findViewById(R.id.shareLayout).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        // The tap disables the share button, and it is enabled again within a second.
        assertFalse(home.findViewById(R.id.shareLayout).isEnabled());
        idle(1000);
        assertTrue(home.findViewById(R.id.shareLayout).isEnabled());

        shadowOf(app).checkActivities(true);
        home.findViewById(R.id.moreAppsLayout).performClick();
        assertEquals(app.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());
        String search = "http://play.google.com/store/search?q=pub:" + app.getString(R.string.moreAppsChannel);
        canOpen(search);
        home.findViewById(R.id.moreAppsLayout).performClick();
        assertEquals(Uri.parse(search), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void thePrivacyPolicyLinkRestartsTheAppOnlyWhenTheChoiceChanges() {
        MainActivity home = startHome();
        home.findViewById(R.id.privacyPolicyTextView).performClick();
        // Positive repeats the personalised choice that startHome() made, so nothing changes and
        // the home screen stays.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(home.isFinishing());

        home.findViewById(R.id.privacyPolicyTextView).performClick();
        // Negative changes the stored choice, which finishes the home screen and starts
        // StartActivity again.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeavingAndYesShowsTheExitAdFirst() {
        MainActivity home = startHome();
        idle(500);
        home.onBackPressed();
        ExitDialog dialog = (ExitDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The shown interstitial is now the latest dialog, and home finishes only once it closes.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertFalse(home.isFinishing());
        ad.onBackPressed();
        idle(20);
        assertTrue(home.isFinishing());

        // Without a network, yes finishes home at once, since no exit interstitial is ready to
        // show.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home = startHome();
        idle(500);
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void nativeAdsRotateOnTheHomeScreenUntilItCloses() {
        MainActivity home = startHome();
        // By 4.5 s the spinner is hidden and the first native ad shows; 4 s later the second has
        // replaced it.
        idle(500 + 4000);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.nativeProgress).getVisibility());
        assertEquals("Sample ad 1", ((TextView) home.findViewById(R.id.adTitle)).getText());
        // The body tells a personalised request apart, since startHome() chose personalised ads.
        assertEquals("Personalised placeholder ad", ((TextView) home.findViewById(R.id.adBody)).getText());
        idle(4000);
        TextView title = home.findViewById(R.id.adTitle);
        assertEquals("Sample ad 2", title.getText());
        assertEquals(View.VISIBLE, banner(home).getVisibility());
        assertNull(ShadowToast.getLatestToast());

        // title belongs to the closed activity; its text staying the same through 8 s shows that
        // the rotation stopped with it.
        home.recreate();
        idle(8000);
        assertEquals("Sample ad 2", title.getText());
    }

    @Test
    public void withoutNativeAdsTheSpinnerHidesAndABannerIsAdded() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity home = startHome();
        idle(500);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.nativeProgress).getVisibility());
        // Without native ads the ad holder is absent from the layout and a banner AdView is added
        // instead.
        assertNull(home.findViewById(R.id.adHolder));
        assertTrue(banner(home) instanceof AdView);
    }

    /**
     * The first child of the banner holder, where addAdMobBanner() adds its AdView.
     */
    private static View banner(MainActivity home) {
        return ((ViewGroup) home.findViewById(R.id.rlAdViewHolder)).getChildAt(0);
    }

    private void canOpen(String link) {
        // Registers a handler for exactly this ACTION_VIEW link, so under checkActivities(true)
        // this link resolves and others still fail.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.app.browser";
        info.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }
}
