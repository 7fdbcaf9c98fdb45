/*
 * Drives the ringtone grid screen under Robolectric from the user's side. It covers tile contents
 * and locks, the play dialog's playback, melody stepping and volume, and setting the ringtone,
 * notification, alarm and a contact's ringtone. It also covers the write-settings and contacts
 * permission paths, ad rows and banners, the action interstitial, and rewarded unlocks. Each test
 * opens a fresh screen and acts through helpers that click and then run the main looper. Dialogs
 * are read as ShadowDialog's latest one. Before each test, the media player shadow reports every
 * melody as one minute long.
 */
package com.app.ringtonesnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.app.ringtonesnew.adapters.RingtoneAdapter;
import com.app.ringtonesnew.dialogs.OptionsDialog;
import com.app.ringtonesnew.dialogs.PlayDialog;
import com.app.ringtonesnew.dialogs.RewardDialog;
import com.app.ringtonesnew.helpers.UIApplication;
import com.google.android.gms.ads.RewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RingtonesTest extends AppTest {

    /**
     * Titles in grid order; the first test asserts that their count equals TOTAL_NUM_OF_RINGTONES.
     */
    private static final String[] TITLES = {"Bright Bell", "Calm Tone", "Deep Pulse", "Echo Chime", "Gentle Wave",
            "Morning Call", "Night Beep", "Quick Alert", "Soft Ring", "Sunrise"};
    /**
     * Position 9 is the last of the ten titles, inside the locked range at the end of the grid.
     */
    private static final int LOCKED = 9;

    @Before
    public void melodiesLastAMinute() {
        // MediaInfo(60000, 0) gives a duration of 60000 ms, which the play dialog shows as "60
        // sec", and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void theGridShowsEveryRingtoneAndLocksTheLastOnes() {
        RingtonesActivity ringtones = openRingtones();
        assertEquals(TITLES.length, UIApplication.TOTAL_NUM_OF_RINGTONES);
        for (int position = 0; position < TITLES.length; position++) {
            View tile = tile(ringtones, position);
            assertEquals(TITLES[position], text(tile, R.id.itemTitle));
            // Every tile shows 8.3 kB; the 8255 bytes read back from copied melodies later round
            // to that.
            assertEquals("8.3 kB", text(tile, R.id.size));
            // Positions from 10 minus NUM_OF_NOTIFICATIONS upward must show the lock; LOCKED,
            // position 9, lies in that range whenever the count is at least one.
            boolean locked = position >= TITLES.length - UIApplication.NUM_OF_NOTIFICATIONS;
            assertEquals(locked ? R.drawable.lock : R.drawable.play, drawable(tile, R.id.listen));
        }
    }

    @Test
    public void thePlayDialogPlaysStopsChangesMelodyAndSetsTheVolume() {
        RingtonesActivity ringtones = openRingtones();
        tap(tile(ringtones, 0), R.id.container);
        PlayDialog dialog = (PlayDialog) ShadowDialog.getLatestDialog();
        assertEquals(TITLES[0], text(dialog, R.id.playTitle));
        assertEquals("60 sec", text(dialog, R.id.totalTime));
        // Position 0 has no previous melody, so only next is enabled.
        assertFalse(dialog.findViewById(R.id.previous).isEnabled());
        assertTrue(dialog.findViewById(R.id.next).isEnabled());

        dialog.findViewById(R.id.playButton).performClick();
        assertTrue(RingtonesActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.stop, drawable(dialog, R.id.playButton));
        // One second of looper time lets the dialog's progress updates run, so the elapsed text
        // and the seek bar leave zero.
        idle(1000);
        assertNotEquals("0 sec", text(dialog, R.id.currentTime));
        assertTrue(((SeekBar) dialog.findViewById(R.id.progress)).getProgress() > 0);
        dialog.findViewById(R.id.playButton).performClick();
        assertFalse(RingtonesActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.play, drawable(dialog, R.id.playButton));

        dialog.findViewById(R.id.next).performClick();
        idle(1000);
        assertEquals(TITLES[1], text(dialog, R.id.playTitle));
        assertTrue(dialog.findViewById(R.id.previous).isEnabled());
        dialog.findViewById(R.id.previous).performClick();
        idle(1000);
        assertEquals(TITLES[0], text(dialog, R.id.playTitle));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = dialog.findViewById(R.id.volumeBar);
        // A D-pad right press raises the seek bar by its key increment, and the assertions show
        // that the dialog copies that level into the music stream.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int level = volume.getProgress();
        assertTrue(level > 0);
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The speaker button toggles mute. The first press sets the stream to 0 with the mute
        // icon, and the second restores the level saved before muting.
        dialog.findViewById(R.id.speaker).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.mute, drawable(dialog, R.id.speaker));
        dialog.findViewById(R.id.speaker).performClick();
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        dialog.dismiss();
        idle(500);
        tap(tile(ringtones, 1), R.id.container);
        // Opening a play dialog registers exactly one observer on system settings. The check after
        // recreate shows that it is removed when the activity is torn down.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
        ringtones.recreate();
        idle(0);
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void theOptionsSetTheRingtoneNotificationAndAlarm() throws IOException {
        RingtonesActivity ringtones = openRingtones();
        OptionsDialog options = openOptions(ringtones, 0);
        int[] rows = {R.id.ringtone, R.id.notification, R.id.alarm};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] messages = {R.string.successfully_set_ringtone, R.string.successfully_set_notification, R.string.successfully_set_alarm};
        for (int i = 0; i < rows.length; i++) {
            options.findViewById(rows[i]).performClick();
            // Each row makes its type's default URI point at the melody; reading that URI back
            // gives the 8255 bytes.
            assertEquals(8255, size(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])));
            assertEquals("'" + TITLES[0] + "' " + app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // The melody is first copied under the app's external ringtones directory as
        // Ringtones/<app name>/<title>.mp3.
        assertEquals(8255, new File(ringtones.getExternalFilesDir(Environment.DIRECTORY_RINGTONES),
                "Ringtones/" + app.getString(R.string.app_name) + "/" + TITLES[0] + ".mp3").length());
    }

    @Test
    public void withoutTheWriteSettingsPermissionTheSettingsScreenOpensFirst() {
        RingtonesActivity ringtones = openRingtones();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denies the write-settings app-op for this app, so tapping options first shows an alert
        // that leads to the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        tap(tile(ringtones, 0), R.id.options);
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(ringtones).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The options dialog is held back while the settings screen is open.
        assertFalse(ShadowDialog.getLatestDialog() instanceof OptionsDialog);

        // Allowing the op and then delivering RESULT_OK resumes the pending request, which now
        // opens the options dialog for title 0.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(ringtones).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(TITLES[0], text(ShadowDialog.getLatestDialog(), R.id.title_settings));
    }

    @Test
    public void aContactGetsTheRingtoneOnceContactsMayBeWritten() throws IOException {
        RingtonesActivity ringtones = openRingtones();
        openOptions(ringtones, 1).findViewById(R.id.contact).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(ringtones).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // The grant comes before the result callback, as on a device, so the app's own permission
        // check passes before it starts the contact picker.
        ringtones.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(ringtones).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

        // Returns contact 42 from the picker; the app then writes that contact's custom ringtone.
        shadowOf(ringtones).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42")));
        // The most recent update statement is the ringtone assignment for the picked contact.
        ShadowContentResolver.UpdateStatement update = last(shadowOf(app.getContentResolver()).getUpdateStatements());
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42"), update.getUri());
        // The stored custom ringtone is a URI that reads back as the copied 8255-byte melody.
        assertEquals(8255, size(Uri.parse(update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE))));
        assertEquals(app.getString(R.string.successfully_assign_to_1) + " " + TITLES[1] + " "
                + app.getString(R.string.successfully_assign_to_2) + " 42", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLockedRingtoneNeitherPlaysNorOpensItsOptionsWithoutAVideo() {
        // With no active network, AdRequest.served is false, so no ad or video is served and the
        // locked tile keeps its plain lock.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RingtonesActivity ringtones = openRingtones();
        tap(tile(ringtones, LOCKED), R.id.listen);
        PlayDialog dialog = (PlayDialog) ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.lock, drawable(dialog, R.id.playButton));
        dialog.findViewById(R.id.playButton).performClick();
        assertEquals(app.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
        assertFalse(RingtonesActivity.mMediaPlayer.isPlaying());

        dialog.dismiss();
        // Cleared so the next assertion sees a new locked toast rather than the one left by the
        // play button.
        ShadowToast.reset();
        idle(500);
        tap(tile(ringtones, LOCKED), R.id.options);
        assertEquals(app.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
        // The play dialog is still the latest one, which shows that no options dialog opened.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adsSitAmongTheTilesInTheDialogsAndUnderTheGrid() {
        RingtonesActivity ringtones = openRingtones();
        RecyclerView grid = ringtones.findViewById(R.id.ringtoneView);
        RingtoneAdapter adapter = (RingtoneAdapter) grid.getAdapter();
        // Two ad rows mixed into the ten ringtone rows give twelve items.
        assertEquals(TITLES.length + 2, adapter.getItemCount());
        HashSet<Integer> shown = new HashSet<>();
        for (int row = 0; row < adapter.getItemCount(); row++) {
            // Ads sit where row % 5 == 2, at rows 2 and 7, showing ads 1 and 2. Every other row
            // must map to a position not seen before.
            if (row % 5 == 2)
                assertEquals("Sample ad " + (row / 5 + 1), text(grid.findViewHolderForAdapterPosition(row).itemView, R.id.nativeTitl));
            else
                assertTrue(shown.add(adapter.getPosition(row)));
        }
        // Ten distinct positions means each ringtone appears exactly once around the ad rows.
        assertEquals(TITLES.length, shown.size());
        // The holder's first child is the banner, which AdView shows only after its request is
        // served.
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) ringtones.findViewById(R.id.rlAdViewHolder)).getChildAt(0).getVisibility());

        // The dialogs draw on the same ad list as the grid: the play dialog for position 4 shows
        // ad 2, and the options for position 5 show ad 3.
        tap(tile(ringtones, 4), R.id.container);
        assertEquals("Sample ad 2", text(ShadowDialog.getLatestDialog(), R.id.nativeTitle));
        ShadowDialog.getLatestDialog().dismiss();
        idle(500);
        assertEquals("Sample ad 3", text(openOptions(ringtones, 5), R.id.nativeTitle));

        // Every ringtone keeps a row, whatever the count.
        for (int count : new int[]{5, 27}) {
            // Replacing the name array resizes what the freshly built adapter lists, which tests
            // melody counts of 5 and 27.
            UIApplication.arrayOfMelodyNames = new String[count];
            RingtoneAdapter sized = new RingtoneAdapter(ringtones, 3, 0);
            sized.setNativeAds();
            int last = sized.getItemCount() - 1;
            // View type 0 and position count - 1 on the final row show that the last ringtone is
            // still listed after the ads are placed.
            assertEquals(0, sized.getItemViewType(last));
            assertEquals(count - 1, sized.getPosition(last));
        }
    }

    @Test
    public void anEmptyAdListMakesNoAdRows() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RingtonesActivity ringtones = openRingtones();
        // Offline, every ad request fails, so this call sees an empty ad list. The grid keeps
        // exactly one row per ringtone, and the play dialog hides its ad block.
        ringtones.nativeLoaded();
        idle(20);
        assertEquals(TITLES.length, ((RecyclerView) ringtones.findViewById(R.id.ringtoneView)).getAdapter().getItemCount());
        tap(tile(ringtones, 0), R.id.container);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.native_dialog).getVisibility());
    }

    @Test
    public void changingMelodyAndSettingARingtoneShowTheActionInterstitial() {
        RingtonesActivity ringtones = openRingtones();
        tap(tile(ringtones, 0), R.id.container);
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        idle(1000);
        // Id 0 returns the window's first text, which identifies the interstitial by its
        // InterstitialAd prefix.
        assertTrue(text(ShadowDialog.getLatestDialog(), 0).startsWith("InterstitialAd"));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.getLatestDialog().dismiss();

        // Back from the interstitial, the next one loads.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(ringtones);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(ringtones);
        idle(1000);
        openOptions(ringtones, 0).findViewById(R.id.ringtone).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog(), 0).startsWith("InterstitialAd"));
    }

    @Test
    public void aWatchedVideoUnlocksTheRingtoneAndAClosedOneDoesNot() {
        RingtonesActivity ringtones = openRingtones();
        // Half a second lets the rewarded video load while online, so the locked tile's play
        // button shows the video icon rather than the lock.
        idle(500);
        tap(tile(ringtones, LOCKED), R.id.listen);
        PlayDialog play = (PlayDialog) ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.video, drawable(play, R.id.playButton));

        play.findViewById(R.id.playButton).performClick();
        // Agreeing to watch and then closing without a reward leaves the tile locked.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(R.drawable.lock, drawable(tile(ringtones, LOCKED), R.id.listen));

        idle(500);
        play.findViewById(R.id.playButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RewardDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The reward is earned before the video closes; the assertions after it show that the tile
        // is then unlocked and stored.
        RewardedAd.earnReward();
        ShadowDialog.getLatestDialog().dismiss();
        idle(0);
        assertEquals(R.drawable.play, drawable(tile(ringtones, LOCKED), R.id.listen));
        // The unlock is stored in preferences as the position's string, so it persists beyond this
        // screen.
        assertTrue(prefs.getStringSet("UnlockedRngs", new HashSet<>()).contains(String.valueOf(LOCKED)));
        play.findViewById(R.id.playButton).performClick();
        assertTrue(RingtonesActivity.mMediaPlayer.isPlaying());
    }

    private static OptionsDialog openOptions(RingtonesActivity ringtones, int position) {
        tap(tile(ringtones, position), R.id.options);
        return (OptionsDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each tap then runs 120 ms of looper time so the click's posted work, such as showing a
     * dialog, is done before the caller inspects it.
     */
    private static void tap(View tile, int id) {
        tile.findViewById(id).performClick();
        idle(120);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The text of a dialog's view; id 0 gives its first text.
     */
    private static String text(Dialog dialog, int id) {
        // With id 0, the decor view is searched depth-first, so a dialog with no known ids, such
        // as the interstitial, can still be read.
        return id == 0 ? firstText(dialog.getWindow().getDecorView()) : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Searches children in order and returns the first TextView's text. It returns null when a
     * subtree has no TextView, so the search moves on to the next sibling.
     */
    private static String firstText(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((android.view.ViewGroup) view).getChildAt(i));
            if (text != null)
                return text;
        }
        return null;
    }

    private static int drawable(Dialog dialog, int id) {
        return drawable(dialog.getWindow().getDecorView(), id);
    }

    private long size(Uri uri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Counts the bytes by reading the whole stream, which is closed by try-with-resources.
            return in.readAllBytes().length;
        }
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so a missing update fails the test.
        return list.get(list.size() - 1);
    }
}
