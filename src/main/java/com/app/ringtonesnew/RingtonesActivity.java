/*
 * Shows the bundled ringtones in a grid, plays them through one static MediaPlayer inside a
 * full-screen play dialog, and opens an options dialog for assigning a ringtone. Grid and dialog
 * clicks reach this activity through listener callbacks. prepareMelody loads an asset into the
 * player and refreshes the dialog through prepareInfo and setPlayDialog. PlaybackUpdater polls the
 * player until stopPlayback sets mPlayingPosition to NOT_PLAYING. Locks are decided by a
 * sequential count plus a saved set of single positions, and a completed rewarded video unlocks
 * the selected position. Contact assignment passes through permission requests and activity
 * results before setRingtone writes a media-store URI into the contact.
 */
package com.app.ringtonesnew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.ringtonesnew.adapters.LatestAppListAdapter;
import com.app.ringtonesnew.adapters.RingtoneAdapter;
import com.app.ringtonesnew.dialogs.OptionsDialog;
import com.app.ringtonesnew.dialogs.PlayDialog;
import com.app.ringtonesnew.dialogs.RewardDialog;
import com.app.ringtonesnew.helpers.LatestAppsParser;
import com.app.ringtonesnew.helpers.UIApplication;
import com.app.ringtonesnew.start.AdHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashSet;

/**
 * Acts as the listener for the grid adapter, the play dialog and both ad callbacks, so every user
 * action and ad event ends up in one of these methods and shares the position and player fields
 * below.
 */
public class RingtonesActivity extends Activity implements RingtoneAdapter.OnRingtoneClickListener, PlayDialog.OnItemClickListener, AdHelper.AdsListener, AdHelper.RewardListener {

    RingtoneAdapter ringtoneAdapter;
    RecyclerView gridView;

    /**
     * Icon states passed to setPlayingIcon: PLAY after stopping, STOP while playing, LOCK for a
     * locked ringtone with no video ready, VIDEO when a rewarded video can unlock it.
     */
    int PLAY = 1, STOP = 2, LOCK = 3, VIDEO = 4;

    /**
     * Static, so the preferences and the editor last created by unlockRingtone are shared by every
     * instance of the activity.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    /**
     * Count of ringtones unlocked in sequence; isLocked treats positions 0 to unlocked-1 as open
     * whatever the saved set holds.
     */
    public int unlocked;

    PlayDialog pd;
    OptionsDialog od;

    GridLayoutManager gridLayoutManager;

    /**
     * Index of the ringtone being played, or NOT_PLAYING; PlaybackUpdater and onProgressChanged
     * act only while it holds a real index.
     */
    public static int mPlayingPosition;
    public static final int NOT_PLAYING = -1;

    public static MediaPlayer mMediaPlayer;
    /**
     * Set when the play dialog opens and cleared by its dismiss listener; onPlayClicked uses it to
     * tell a grid tap from a dialog tap.
     */
    boolean playDialogOpen = false;
    /**
     * Debounce flag set by onClickDelay for 500 ms; while it is set, openPlayDialog and
     * onOptionsClicked return at once.
     */
    boolean clickDelay = false;
    Handler mHandler = new Handler();
    PlaybackUpdater mProgressUpdater = new PlaybackUpdater();
    AudioManager audioManager = null;
    /**
     * Last selected ringtone, shared by the reward unlock, the options dialog, the onResume
     * refresh and the scroll restore after a dialog closes.
     */
    public int position = 0;

    /**
     * True only after nativeLoaded finds at least one ad, which keeps the modulo by the ad count
     * in the dialog openers from dividing by zero.
     */
    boolean nativeAdsLoaded = false;

    /**
     * The same resource count goes to both the ad loader and the adapter, so the grid's ad slots
     * and the number of ads requested match.
     */
    int nativeNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtones);

        // Volume keys then change the music stream, the same stream that setVolume reads and
        // onVolumeChanged sets.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        prefs = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

        // Restores the positions unlocked one by one, saved as strings; with nothing saved the set
        // starts empty and only the sequential count applies.
        UIApplication.UNLOCKED_RNGS = prefs.getStringSet("UnlockedRngs", new HashSet<String>());

        // The sequential unlock count is kept here and in UIApplication; unlockRingtone updates
        // both together.
        unlocked = UIApplication.NUM_OF_UNLOCKED_RNGS;
        gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.columns));

        gridView = (RecyclerView) findViewById(R.id.ringtoneView);
        gridView.setHasFixedSize(true);
        gridView.setLayoutManager(gridLayoutManager);

        nativeNo = getResources().getInteger(R.integer.nativeGridNo);
        AdHelper.getInstance(this).initializeAdMobNative(this, nativeNo);
        ringtoneAdapter = new RingtoneAdapter(this, nativeNo, UIApplication.NUM_OF_UNLOCKED_RNGS);
        gridView.setAdapter(ringtoneAdapter);
        ringtoneAdapter.setOnRingtoneClickListener(this);

        // The player is static, so a new activity instance releases and replaces any player left
        // by a previous one.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mMediaPlayer = new MediaPlayer();
        // The fresh player holds no source yet; prepareMelody loads one when a dialog opens.
        mPlayingPosition = NOT_PLAYING;

        latestAppList = (ListView) findViewById(R.id.latestAppList);

        // The app list is fetched only when a network is available and the resource flag reads
        // "YES", compared ignoring case.
        if (UIApplication.isNetworkAvailable(this) && getString(R.string.parseXML).equalsIgnoreCase("YES")) {
            new DownloadLatestApps().execute();
        }
    }

    LatestAppsParser latestAppsParser;

    LatestAppListAdapter latestAppListAdapter;
    ListView latestAppList;

    String errorMessage = "";

    /**
     * Parses the app list on a worker thread and returns 1 on success or -1 with errorMessage
     * filled in; onPostExecute then binds the result to the list on the UI thread.
     */
    class DownloadLatestApps extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {

            latestAppsParser = new LatestAppsParser(getApplicationContext(), 0, null);

            boolean completed = false;

            try {
                latestAppsParser.parseXML(getApplicationContext());
                completed = true;
            } catch (Exception e) {
                // The exception's own message is preferred; only when it has none is its type name
                // used as the logged text.
                if (e.getMessage() != null) {
                    errorMessage = e.getMessage();
                } else if (e instanceof NullPointerException) {
                    errorMessage = "NullPointerException";
                } else if (e instanceof IOException) {
                    errorMessage = "IOException";
                } else if (e instanceof MalformedURLException) {
                    errorMessage = "MalformedURLException";
                } else {
                    errorMessage = "Exception";
                }
                completed = false;
            }

            if (completed)
                return 1;
            else
                return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // A result of -1 only logs the text saved by doInBackground; the list stays as it was.
            if (result == 1) {
                if (latestAppsParser != null && latestAppsParser.appTitles != null) {
                    try {
                        latestAppListAdapter = new LatestAppListAdapter(getApplicationContext(), latestAppsParser.appTitles, latestAppsParser.appIconLinks, latestAppsParser.appMarketLinks);
                        latestAppList.setAdapter(latestAppListAdapter);

                        // The slide-up animation runs only on the first reveal from GONE; a list
                        // that showDialog made INVISIBLE is restored elsewhere without animating.
                        if (latestAppList.getVisibility() == View.GONE) {
                            latestAppList.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                            latestAppList.setVisibility(View.VISIBLE);
                        }

                        if (latestAppList != null && latestAppsParser != null && latestAppsParser.appMarketLinks != null) {
                            // The click listener is attached only when at least one icon link was
                            // parsed.
                            if (latestAppsParser.appIconLinks.size() > 0) {
                                latestAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                                        // The tapped row's index selects its market link; a null
                                        // entry makes the tap do nothing.
                                        if (latestAppsParser.appMarketLinks.get(position) != null) {

                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(latestAppsParser.appMarketLinks.get(position)));

                                            // Without an app that can open the link, startActivity
                                            // throws; the user sees a toast and the activity keeps
                                            // running.
                                            try {
                                                startActivity(i);
                                            } catch (ActivityNotFoundException anf) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                                                Log.e("RNG_LOG", getString(R.string.gp_error));
                                            }
                                        }
                                    }
                                });
                            }
                        }

                    } catch (Exception e) {

                        // Adapter or animation failures are named the same way as parse failures
                        // and only logged.
                        if (e.getMessage() != null) {
                            errorMessage = e.getMessage();
                        } else if (e instanceof NullPointerException) {
                            errorMessage = "NullPointerException";
                        } else if (e instanceof IOException) {
                            errorMessage = "IOException";
                        } else if (e instanceof MalformedURLException) {
                            errorMessage = "MalformedURLException";
                        } else {
                            errorMessage = "Exception";
                        }

                        Log.e("RNG_LOG", errorMessage);
                    }
                } else
                    Log.e("RNG_LOG", "Titles list null");
            } else
                Log.e("RNG_LOG", errorMessage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads are reloaded each time the activity returns to the foreground.
        AdHelper.getInstance(this).onReload(AdHelper.ACTION_AD_ONLY);

        Log.e("TEST", "Ringtone onResume");

        // When the options dialog is on top, the play dialog is dismissed; its dismiss listener
        // stops playback and clears playDialogOpen but leaves the grid hidden because the options
        // dialog still shows.
        if (od != null) {
            if (od.isShowing() && pd != null) {
                pd.dismiss();
            }
        }

        // Video readiness can change while the activity is away, so the lock or video icon of a
        // still-open play dialog is recomputed.
        if (pd != null && pd.isShowing()) {
            setPlayDialog(position);
        }
    }

    @Override
    protected void onPause() {
        // Playback stops before the activity leaves the foreground, and the dialog controls return
        // to their idle state.
        stopPlayback();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The player is released only when the activity is finishing; a plain stop keeps it, and
        // prepareMelody recreates it if it is null.
        if (isFinishing() && mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        super.onStop();
    }

    /**
     * Marks a 500 ms window in which further taps are ignored, so a quick double tap opens only
     * one dialog.
     */
    public void onClickDelay() {
        clickDelay = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickDelay = false;
            }
        }, 500);
    }

    @Override
    public void onPlayClicked(int position) {

        // The same callback serves the grid and the dialog: with no dialog open it opens one,
        // otherwise it plays, stops or offers an unlock.
        if (playDialogOpen) {
            if (isLocked(position)) {

                // A locked ringtone is offered for unlock only when a video is ready; the position
                // is stored so onRewardCompleted unlocks the right one.
                if (AdHelper.getInstance(this).isVideoReady()) {
                    this.position = position;
                    showRewardDialog();
                } else {
                    Toast.makeText(this, getString(R.string.locked), Toast.LENGTH_SHORT).show();
                }
            } else {
                playMelody(position);
            }
        } else {
            openPlayDialog(position);
        }

    }

    @Override
    public void onRingtoneClicked(int position) {
        openPlayDialog(position);
    }

    @Override
    public void onOptionsClicked(int position) {
        // Shares the debounce with openPlayDialog, so a tap on options right after a tap that
        // opened the player is ignored.
        if (clickDelay)
            return;

        onClickDelay();

        if (isLocked(position)) {
            Toast.makeText(this, getString(R.string.locked), Toast.LENGTH_SHORT).show();
        } else {
            if (pd != null && pd.isShowing())
                pd.hide();

            this.position = position;

            // Below Android 10 the storage permission is requested first under code 102; a grant
            // there only re-runs the system-settings check, so the options dialog opens on a later
            // tap.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    if (checkSystemWritePermission()) {
                        openOptionsDialog();
                    }
                }
            } else {
                if (checkSystemWritePermission()) {
                    openOptionsDialog();
                }
            }
        }
    }

    /**
     * Returns true below Android 6; from there on it returns Settings.System.canWrite, and when
     * that is false it also offers the write-settings screen under code 103, whose result
     * onActivityResult rechecks before opening the options dialog.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            if (!retVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 103);
                    }
                });
                builder.show();
            }
        }
        return retVal;
    }

    /**
     * The order matters: the dialog must be showing before prepareMelody runs, because prepareInfo
     * updates its buttons, title and duration only while it is showing.
     */
    public void openPlayDialog(final int position) {
        if (clickDelay)
            return;

        onClickDelay();

        // No play dialog is opened over an options dialog.
        if (od != null && od.isShowing())
            return;

        pd = new PlayDialog(this, position);
        showDialog(pd);

        this.position = position;

        if (nativeAdsLoaded) {
            // Ads are spread over ringtones by position; with 3 ads, position 7 uses ad 7 % 3 = 1.
            int adIndex = position % AdHelper.getInstance(this).getAdMobNativeAds().size();
            pd.setNativeAd(AdHelper.getInstance(this).getAdMobNativeAds().get(adIndex));
        }

        pd.setOnItemClickListener(this);

        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                // The grid comes back only if no options dialog still covers it, and it scrolls to
                // the last selected ringtone.
                if (od == null || !od.isShowing()) {
                    findViewById(R.id.content).setVisibility(View.VISIBLE);
                    gridView.scrollToPosition(RingtonesActivity.this.position);

                    // The app list comes back only if showDialog hid it; one never loaded stays
                    // gone.
                    if (latestAppList.getVisibility() == View.INVISIBLE)
                        latestAppList.setVisibility(View.VISIBLE);
                }

                // Closing the player always stops playback, and the flag change makes the next
                // grid tap open a dialog again.
                stopPlayback();
                playDialogOpen = false;
            }
        });

        playDialogOpen = true;

        // The melody is loaded but not started; setVolume then syncs the dialog's slider and
        // registers the volume observer once.
        prepareMelody(position);
        setVolume();
    }

    /**
     * Uses the position already stored by onOptionsClicked, so callers must set it first, as the
     * write-settings return path relies on too.
     */
    public void openOptionsDialog() {
        od = new OptionsDialog(this);
        od.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                // With the play dialog still open beneath, it is passed through showDialog again
                // so the grid stays hidden; otherwise the grid and any hidden app list are
                // restored.
                if (pd != null && pd.isShowing()) {
                    RingtonesActivity.this.showDialog(pd);
                } else {
                    findViewById(R.id.content).setVisibility(View.VISIBLE);
                    // The app list comes back only if showDialog hid it; one never loaded stays
                    // gone.
                    if (latestAppList.getVisibility() == View.INVISIBLE)
                        latestAppList.setVisibility(View.VISIBLE);
                }
            }
        });

        showDialog(od);

        // The title is the asset name without ".mp3", so "Bell.mp3" becomes "Bell"; setRingtone
        // later reads this title back to find the file.
        od.setTitle(UIApplication.arrayOfMelodyNames[position].replace(".mp3", ""));

        if (nativeAdsLoaded) {
            int adIndex = position % AdHelper.getInstance(this).getAdMobNativeAds().size();
            od.setNativeAd(AdHelper.getInstance(this).getAdMobNativeAds().get(adIndex));
        }
    }

    @Override
    public void onMelodyChanged(int position, boolean fromAutoPlay) {
        // Switching melody stops the current one and loads the new one without starting it; the
        // user presses play again.
        stopPlayback();
        prepareMelody(position);

        this.position = position;

        // An interstitial may be shown on each change, as decided by the ad helper for this action
        // name.
        AdHelper.getInstance(this).showInterstitalForActionName("onMelodyChanged");
    }

    @Override
    public void onProgressChanged(int pos) {
        // Seeking is ignored when nothing plays, and a player in the wrong state only logs the
        // exception.
        if (mPlayingPosition != NOT_PLAYING) {
            try {
                mMediaPlayer.seekTo(pos);
            } catch (IllegalStateException e) {
                Log.d("PLAYER Error", e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        // Flag 0 changes the music volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Stretches the dialog to full screen over a transparent background and hides the grid behind
     * it. The app list is hidden only when native ads are loaded, and only once it has loaded.
     */
    public void showDialog(Dialog dialog) {
        final WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        // Copying the dialog's current attributes first means only the width and height change.
        param.copyFrom(dialog.getWindow().getAttributes());
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        param.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(param);
        // A transparent window background leaves the dialog's own layout to draw everything
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // INVISIBLE keeps the grid's layout, and the dismiss listeners look for INVISIBLE to
        // decide what to restore.
        findViewById(R.id.content).setVisibility(View.INVISIBLE);

        if (nativeAdsLoaded && latestAppList.getVisibility() == View.VISIBLE)
            findViewById(R.id.latestAppList).setVisibility(View.INVISIBLE);
    }

    private void showRewardDialog() {
        // The reward comes back through onRewardCompleted, which unlocks the stored position.
        RewardDialog rd = new RewardDialog(this);
        rd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rd.show();
    }

    @Override
    public void nativeLoaded() {
        // Both the success and failure callbacks set up the banner and the rewarded video. Only
        // success with at least one ad switches the grid and dialogs to native ads.
        ringtoneAdapter.setNativeAds();

        AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
        AdHelper.getInstance(this).initAdMobRewardedVideo();
        // Native ads are used by the dialogs only when the loaded list holds at least one ad.
        nativeAdsLoaded = !AdHelper.getInstance(this).getAdMobNativeAds().isEmpty();
    }

    @Override
    public void nativeFailed() {
        AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
        AdHelper.getInstance(this).initAdMobRewardedVideo();
        nativeAdsLoaded = false;
    }

    @Override
    public void onRewardCompleted() {
        unlockRingtone();
    }

    /**
     * The stored set key is cleared first and the set is written back after
     * UIApplication.unlockRingtone runs with UNLOCKED_RNG set to the position.
     */
    public void unlockRingtone() {
        editor = prefs.edit();
        editor.remove("UnlockedRngs");
        editor.apply();

        // Unlocking the next ringtone in sequence extends the count; with 5 unlocked, position 5
        // makes it 6, so positions 0 to 5 are open.
        if (position == UIApplication.NUM_OF_UNLOCKED_RNGS) {
            editor.putInt("Unlocked", position);
            unlocked = ++UIApplication.NUM_OF_UNLOCKED_RNGS;
        }

        // Any other position is recorded one by one through UIApplication instead of through the
        // count.
        UIApplication.UNLOCKED_RNG = position;
        UIApplication.unlockRingtone();

        editor.putStringSet("UnlockedRngs", UIApplication.UNLOCKED_RNGS);
        editor.apply();

        Toast.makeText(this, getString(R.string.notif_title), Toast.LENGTH_SHORT).show();

        // Reloading the open dialog lets setPlayDialog drop the locked background and icon for
        // this ringtone.
        if (pd != null && pd.isShowing()) {
            prepareMelody(position);
        }

        // The grid is redrawn so the cell no longer shows as locked.
        ringtoneAdapter.refreshView();
    }

    void playMelody(int position) {
        // Acts as a toggle: tapping the playing ringtone stops it; any other position starts from
        // the beginning.
        if (position == mPlayingPosition) {
            stopPlayback();
            pd.stopPlayAnim();
        } else {
            if (pd.isShowing()) {
                pd.setPlayingIcon(STOP);
                pd.setProgressTouchEnabled(true);
            }

            // The position is set before prepareMelody, so a load failure there can reset it to
            // NOT_PLAYING through stopPlayback.
            mPlayingPosition = position;
            prepareMelody(position);
            mHandler.postDelayed(mProgressUpdater, 10L);
            mMediaPlayer.start();
            pd.startPlayAnim();

            // The completion listener is attached on every start and resets the dialog through
            // stopPlayback when the melody ends.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onMelodyComplete();
                    pd.stopPlayAnim();
                }
            });
        }

    }

    public void prepareInfo(int position) {
        if (pd.isShowing()) {
            // The neighbour buttons are disabled at each end; with 20 ringtones, position 0
            // disables previous and position 19 disables next.
            pd.setPreviousEnabled(position != 0);
            pd.setNextEnabled(position != UIApplication.TOTAL_NUM_OF_RINGTONES - 1);
            pd.setTitle(UIApplication.arrayOfMelodyNames[position].replace(".mp3", ""));

            // The duration comes from the player, so this must run after prepare has finished.
            pd.setDuration(mMediaPlayer.getDuration());
        }

        setPlayDialog(position);
    }

    /**
     * Locked ringtones show the video icon when a reward can be earned and the lock icon when not;
     * unlocked ones only clear the locked background.
     */
    private void setPlayDialog(int position) {
        if (isLocked(position)) {

            if (AdHelper.getInstance(this).isVideoReady()) {
                pd.setPlayingIcon(VIDEO);
            } else {
                pd.setPlayingIcon(LOCK);
            }

            pd.setLockedBackground(true);
        } else {
            pd.setLockedBackground(false);
        }
    }

    public void prepareMelody(int position) {

        // Positions without an asset are ignored and the player is left unchanged.
        if (UIApplication.arrayOfMelodyResources.length <= position)
            return;

        // The player can be null after onStop released it while finishing, so it is recreated
        // here.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }

        // Reset returns the player to its idle state, which setDataSource requires, and it follows
        // a stop so the player can start again.
        mMediaPlayer.reset();

        try {
            AssetFileDescriptor afd = getAssets().openFd(UIApplication.arrayOfMelodyResources[position]);
            // The start offset and length select this asset's bytes within the package file behind
            // the descriptor.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.prepare();
            mMediaPlayer.setLooping(false);
            prepareInfo(position);
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a load failure the dialog is reset to its idle state and mPlayingPosition becomes
            // NOT_PLAYING.
            stopPlayback();
        }
    }

    /**
     * Resets the dialog controls only while it shows, then stops the player only if it is playing
     * and removes any pending progress update.
     */
    private void stopPlayback() {
        if (pd != null && pd.isShowing()) {
            pd.setProgressTouchEnabled(false);
            pd.setPlayingIcon(PLAY);
            pd.setProgress(0);
            pd.setTime(0);
        }
        // The progress updater checks NOT_PLAYING to stop rescheduling.
        mPlayingPosition = NOT_PLAYING;
        // Stopping leaves the player unable to start until prepareMelody resets and prepares it
        // again, as playMelody does before each start.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.stop();

        if (mHandler != null)
            mHandler.removeCallbacks(mProgressUpdater);
    }

    private void onMelodyComplete() {
        stopPlayback();
    }

    private void setVolume() {

        try {
            pd.setMaxVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            pd.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One observer is registered the first time the play dialog opens and unregistered in
        // onDestroy. It watches all system settings, descendants included.
        if (settingsObserver == null) {
            settingsObserver = new SettingsContentObserver(getApplicationContext(), new Handler());
            getApplicationContext().getContentResolver().registerContentObserver(
                    android.provider.Settings.System.CONTENT_URI, true, settingsObserver);
        }
    }

    SettingsContentObserver settingsObserver;

    @Override
    protected void onDestroy() {
        if (settingsObserver != null)
            getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
        super.onDestroy();
    }

    /**
     * Re-posts itself every 10 ms while a melody plays and stops once mPlayingPosition is
     * NOT_PLAYING or the dialog or player is null.
     */
    private class PlaybackUpdater implements Runnable {
        @Override
        public void run() {
            if (mPlayingPosition != NOT_PLAYING) {

                // 3000 ms into a 12000 ms melody gives 3000 * 500 / 12000 = 125; a zero duration
                // gives 0 rather than dividing by zero.
                if (pd != null && mMediaPlayer != null) {
                    // progress is reported on a 0..500 scale
                    pd.setProgress(mMediaPlayer.getDuration() == 0 ? 0 : ((mMediaPlayer.getCurrentPosition() * 500) / mMediaPlayer.getDuration()));
                    pd.setTime(mMediaPlayer.getCurrentPosition());

                    mHandler.postDelayed(this, 10L);
                }
            }
        }
    }

    /**
     * With 5 unlocked in sequence, position 4 is open since 4 > 4 is false; position 7 is locked
     * unless "7" is in the saved set.
     */
    private boolean isLocked(int position) {
        return position > unlocked -1 && !UIApplication.UNLOCKED_RNGS.contains(String.valueOf(position));
    }

    /**
     * Observes all system settings and pushes the current music volume to the play dialog, keeping
     * its slider in step with the volume keys.
     */
    public class SettingsContentObserver extends ContentObserver {
        private AudioManager audioManager;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);

            audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The observer is registered only from setVolume, after openPlayDialog has created a
            // play dialog.
            pd.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with no entries are ignored; code 101 concerns contact writing and code 102 the
        // storage permission asked in onOptionsClicked.
        if (grantResults.length > 0) {
            if(requestCode == 101) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (od != null) {
                        od.setRingtone();
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // If a rationale may still be shown, the user is asked to allow the permission
                    // again; otherwise, as after choosing not to be asked again, they are sent to
                    // the app's settings page.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_write_contacts));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(RingtonesActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS},101);
                            }
                        });
                        builder.show();
                    }
                    else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_write_contacts_settings));
                        builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent,101);
                            }
                        });
                        builder.show();
                    }
                }
            }
            else if(requestCode == 102){
                // A storage grant moves on to the system-settings check, which may show its own
                // dialog.
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    checkSystemWritePermission();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the write-settings screen rechecks the permission and opens the options
        // dialog only if it is now granted.
        if(requestCode == 103){
            if(checkSystemWritePermission()){
                openOptionsDialog();
            }
        }
        else if (requestCode == 73729) {
            // Only a result marked OK reaches setRingtone; a cancelled pick does nothing.
            if(resultCode == Activity.RESULT_OK)
             setRingtone(data);
        }
    }

    private void setRingtone(Intent data) {

        // Registers an already saved copy of the ringtone in the media store and then sets its URI
        // as the picked contact's custom ringtone; any failure ends in the same error toast.
        if(data != null) {

            Uri pickedUri = data.getData();
            String rngTitle = od.getTitle();
            // The contact's id is the last segment of the picked URI, so a URI ending in "/42"
            // gives "42".
            String contactID = pickedUri.getLastPathSegment();
            Uri newUri = null;

            // The file is expected under the app's external Ringtones folder, inside Ringtones and
            // the app name, named after the options dialog's title plus ".mp3".
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_RINGTONES) + File.separator + Environment.DIRECTORY_RINGTONES + File.separator + getString(R.string.app_name), rngTitle.concat(".mp3"));

            ContentValues content = new ContentValues();
            content.put(MediaStore.MediaColumns.TITLE, rngTitle);
            content.put(MediaStore.MediaColumns.DISPLAY_NAME, rngTitle);
            content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            content.put(MediaStore.MediaColumns.SIZE, file.length());
            content.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
            content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            content.put(MediaStore.Audio.Media.IS_ALARM, true);
            content.put(MediaStore.Audio.Media.IS_MUSIC, true);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                // From Android 10 the entry is inserted as pending, filled by copying the file's
                // bytes, then released by setting pending back to 0.
                content.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                try {
                    newUri = getContentResolver().insert(collection, content);
                    if (newUri != null) {
                        OutputStream out = getContentResolver().openOutputStream(newUri);
                        if (out != null) {
                            UIApplication.copy(new FileInputStream(file), out);
                        }
                        content.clear();
                        // Clearing the values first means the update changes only the pending
                        // flag.
                        content.put(MediaStore.Audio.Media.IS_PENDING, 0);
                        getContentResolver().update(newUri, content, null, null);
                    }
                } catch (Exception e) {
                    // A failed insert, open or copy leaves newUri null, which ends in the error
                    // toast.
                    newUri = null;
                }
            }
            else {
                // Before Android 10 the entry points at the file path directly, so no bytes are
                // copied.
                content.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                if (uri != null) {
                    try {
                        // Any existing row for the same path is deleted before inserting, so
                        // repeated assignments do not create duplicate media entries.
                        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                        newUri = getContentResolver().insert(uri, content);
                    } catch (Exception e) {
                        newUri = null;
                    }
                }
            }

            // Only a media entry that was actually created is written into the contact.
            if (newUri != null) {
                try{
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactID);
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, contactID);
                    values.put(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE, newUri.toString());
                    getContentResolver().update(uri, values, null, null);

                    Toast.makeText(this, getString(R.string.successfully_assign_to_1) + " " + rngTitle + " " + getString(R.string.successfully_assign_to_2) + " " + contactID, Toast.LENGTH_SHORT).show();

                    // The interstitial waits one second so the success toast appears first.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AdHelper.getInstance(RingtonesActivity.this).showInterstitalForActionName("onSet");
                        }
                    }, 1000);
                }
                catch(Exception e){
                    Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact),Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact),Toast.LENGTH_SHORT).show();
            }

        }
        else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact),Toast.LENGTH_SHORT).show();
        }
    }

}
