/*
 * Runs the home screen: on creation it starts native ad loading through AdHelper, seeds the shared
 * preferences that hold unlock state on a first run, and copies that state into UIApplication's
 * static fields for other screens. AdHelper reports back through nativeLoaded or nativeFailed,
 * which either start a timed loop that cycles the loaded native ads through one view or fall back
 * to a banner. Taps on the rate, share and more-apps rows open store or share intents with web
 * fallbacks. The privacy link opens the consent dialog, whose consentUpdated callback restarts the
 * app at StartActivity.
 */
package com.app.ringtonesnew;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.ringtonesnew.alarm.AlarmService;
import com.app.ringtonesnew.dialogs.ExitDialog;
import com.app.ringtonesnew.helpers.UIApplication;
import com.app.ringtonesnew.start.AdHelper;
import com.app.ringtonesnew.start.ConsentAds;
import com.app.ringtonesnew.start.StartActivity;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.HashSet;

/**
 * Implements three callback interfaces: AdsListener for native ad results, OnClickListener for the
 * three menu rows, and ConsentListener for consent changes.
 */
public class MainActivity extends Activity implements AdHelper.AdsListener, View.OnClickListener, ConsentAds.ConsentListener {

    TextView title;
    TextView rateText;
    TextView shareText;
    RelativeLayout shareLayout;
    TextView moreText;

    /**
     * One editor is kept for the activity's lifetime and reused by onCreate and onClick.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * Both stay null until the first animateNative call, and onDestroy uses them to stop the loop.
     */
    Runnable animateCallback;
    Handler animateLoopHandler;

    TextView privacyPolicyTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Requests the number of native ads given by nativeMainNo; results arrive later in
        // nativeLoaded or nativeFailed.
        AdHelper.getInstance(this).initializeAdMobNative(this, getResources().getInteger(R.integer.nativeMainNo));
        prefs = getSharedPreferences("shared_prefs", MODE_PRIVATE);
        editor = prefs.edit();

        // Without a stored value, every ringtone except the last NUM_OF_NOTIFICATIONS counts as
        // unlocked.
        int unlocked = prefs.getInt("Unlocked", (UIApplication.TOTAL_NUM_OF_RINGTONES - UIApplication.NUM_OF_NOTIFICATIONS));
        boolean firstLaunch = prefs.getBoolean("PrviPut", true);

        // Runs on the first launch, or when the stored versionCode is below 40 and not every
        // ringtone is unlocked. Writing versionCode 40 and PrviPut false below keeps the block
        // from running again on later launches.
        if (firstLaunch || (prefs.getInt("versionCode", 1) < 40 && unlocked <= UIApplication.TOTAL_NUM_OF_RINGTONES - 1)) {
            new AlarmService(this).startAlarm();
            // Unlocked is written only on first launch, and on that path the default read above
            // equals the written value, so the local unlocked stays in step with storage.
            if (firstLaunch) {
                editor.putInt("Unlocked", (UIApplication.TOTAL_NUM_OF_RINGTONES - UIApplication.NUM_OF_NOTIFICATIONS));
            }
            editor.putInt("RngNumber", UIApplication.TOTAL_NUM_OF_RINGTONES);
            editor.putInt("versionCode", 40);
            editor.putBoolean("PrviPut", false);
            editor.apply();
        }

        // Published as static state; RingtoneAdapter checks UNLOCKED_RNGS, whose entries are
        // ringtone indexes as strings, when deciding whether a row is drawn as locked.
        UIApplication.NUM_OF_UNLOCKED_RNGS = unlocked;
        UIApplication.UNLOCKED_RNGS = prefs.getStringSet("UnlockedRngs", new HashSet<String>());


        Typeface roboto_m = UIApplication.getTypeface(this, 1);
        Typeface roboto_r = UIApplication.getTypeface(this, 2);

        title = (TextView) findViewById(R.id.appTitle);
        rateText = (TextView) findViewById(R.id.rateText);
        shareText = (TextView) findViewById(R.id.shareText);
        moreText = (TextView) findViewById(R.id.moreAppsText);

        shareLayout = (RelativeLayout) findViewById(R.id.shareLayout);

        findViewById(R.id.rateLayout).setOnClickListener(this);
        findViewById(R.id.shareLayout).setOnClickListener(this);
        findViewById(R.id.moreAppsLayout).setOnClickListener(this);

        title.setTypeface(roboto_m);
        rateText.setTypeface(roboto_r);
        shareText.setTypeface(roboto_r);
        moreText.setTypeface(roboto_r);

        // The bg_pattern string resource acts as a switch: only the exact value YES swaps in the
        // patterned background.
        if (getString(R.string.bg_pattern).equals("YES")) {
            findViewById(R.id.activity_main).setBackgroundResource(R.drawable.pattern_bg);
        }

        adjustPrivacyPolicyText();
    }

    public void startRingtoneActivity(View view) {
        startActivity(new Intent(this, RingtonesActivity.class));
    }

    @Override
    public void onBackPressed() {
        // The transparent window background lets the dialog's own layout define its visible shape;
        // pressing back shows this dialog instead of finishing the activity directly.
        final ExitDialog dialog = new ExitDialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started in onResume rather than onCreate, so the note icon animation plays each time the
        // screen comes back to the front.
        findViewById(R.id.note).startAnimation(AnimationUtils.loadAnimation(this, R.anim.icon_animate));
        AdHelper.getInstance(this).onReload(AdHelper.EXIT_AD_ONLY);
    }

    /**
     * Index of the next ad shown by the rotation loop; it wraps to zero when it reaches the ad
     * count.
     */
    private int nativeIndex = 0;
    /**
     * Fills one native_main view from the ad at index, or does nothing when fewer ads are loaded.
     * The headline, body, button and icon views are registered on the UnifiedNativeAdView before
     * setNativeAd binds the ad to them.
     */
    private void nativeAdsSetup(View ctn, int index) {
        Log.d("Native ads", AdHelper.getInstance(this).getAdMobNativeAds().size() + "");
        if (index >= AdHelper.getInstance(this).getAdMobNativeAds().size()) {
            return;
        }
        ImageView icon = (ImageView) ctn.findViewById(R.id.adIcon);
        Button button = (Button) ctn.findViewById(R.id.adButton);
        TextView body = (TextView) ctn.findViewById(R.id.adBody);
        TextView title = (TextView) ctn.findViewById(R.id.adTitle);

        UnifiedNativeAdView holder = (UnifiedNativeAdView) ctn.findViewById(R.id.adHolder);

        holder.setIconView(icon);

        UnifiedNativeAd nativeAd = AdHelper.getInstance(this).getAdMobNativeAds().get(index);
        title.setText(nativeAd.getHeadline());
        button.setText(nativeAd.getCallToAction());
        body.setText(nativeAd.getBody());
        if (nativeAd.getIcon() != null) {
            ((ImageView) (holder.getIconView())).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        holder.setHeadlineView(title);
        holder.setBodyView(body);
        holder.setCallToActionView(button);
        try {
            holder.setNativeAd(nativeAd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first successful fill reveals the view and hides the loading spinner; later
        // calls just swap its content.
        if (ctn.getVisibility() == View.INVISIBLE) {
            ctn.setVisibility(View.VISIBLE);
            findViewById(R.id.nativeProgress).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each call inflates and adds a hidden native_main view, but only the first call starts the
     * loop, whose callback keeps filling the view from that call. The first ad appears after one
     * interval: for nativeNo 3 and 5000 ms, ads 0, 1 and 2 show at 5, 10 and 15 s, and ad 0
     * returns at 20 s.
     */
    public void animateNative(int nativeNo, final long scrollItemTimeInMillisec) {

        RelativeLayout nativeAdContainer = (RelativeLayout) MainActivity.this.findViewById(R.id.nativeAdContainer);
        final View view = View.inflate(MainActivity.this, R.layout.native_main, null);
        view.setVisibility(View.INVISIBLE);
        nativeAdContainer.addView(view);
        if (animateLoopHandler == null) {
            animateCallback = new Runnable() {
                @Override
                public void run() {
                    if (nativeIndex >= nativeNo) {
                        nativeIndex = 0;
                    }

                    nativeAdsSetup(view, nativeIndex);

                    nativeIndex++;

                    animateLoopHandler.postDelayed(this, scrollItemTimeInMillisec);
                }
            };
            animateLoopHandler = new Handler();
            animateLoopHandler.postDelayed(animateCallback, scrollItemTimeInMillisec);
        }
    }

    @Override
    protected void onDestroy() {
        // The rotation loop re-posts itself, so it is removed here, or it would keep running on
        // the finished activity.
        if (animateLoopHandler != null)
            animateLoopHandler.removeCallbacks(animateCallback);
        super.onDestroy();
    }

    @Override
    public void nativeLoaded() {
        // Rotation starts here only when the loaded count equals nativeMainNo; the banner is added
        // either way.
        int nativeNo = AdHelper.getInstance(this).getAdMobNativeAds().size();

        if (nativeNo == getResources().getInteger(R.integer.nativeMainNo)) {
            animateNative(nativeNo, getResources().getInteger(R.integer.nativeScrollTime));
        }
        AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));

    }

    @Override
    public void nativeFailed() {
        int nativeNo = AdHelper.getInstance(this).getAdMobNativeAds().size();

        // If some ads arrived, they are rotated. Otherwise the spinner is hidden and only the
        // banner is added, with those view changes run through runOnUiThread.
        if (nativeNo > 0) {
            animateNative(nativeNo, getResources().getInteger(R.integer.nativeScrollTime));

        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.nativeProgress).setVisibility(View.INVISIBLE);
                    AdHelper.getInstance(MainActivity.this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
                }
            });
        }
    }

    @Override
    public void onClick(View view) {

        // Each case plays a click animation on the row's icon, then opens the target.
        switch (view.getId()) {

            case R.id.rateLayout: {
                findViewById(R.id.rate).startAnimation(AnimationUtils.loadAnimation(this, R.anim.click_effect));
                try {
                    // The market: scheme needs an app that handles it; ActivityNotFoundException
                    // switches to the web address. rateCounter is stored as 100 when either intent
                    // starts and as 1 when both fail.
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(rateIntent);
                    editor.putInt("rateCounter", 100);
                    editor.commit();
                } catch (ActivityNotFoundException ex) {
                    try {
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(rateIntent);
                        editor.putInt("rateCounter", 100);
                        editor.commit();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.rating_error), Toast.LENGTH_SHORT).show();
                        editor.putInt("rateCounter", 1);
                        editor.commit();
                    }
                }
                break;
            }

            case R.id.shareLayout: {
                findViewById(R.id.share).startAnimation(AnimationUtils.loadAnimation(this, R.anim.click_effect));

                // Disabling the row for 1000 ms makes taps during that second do nothing, so a
                // double tap opens a single chooser.
                shareLayout.setEnabled(false);
                shareLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareLayout.setEnabled(true);
                    }
                }, 1000);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                try {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.moreAppsLayout: {
                findViewById(R.id.moreApps).startAnimation(AnimationUtils.loadAnimation(this, R.anim.click_effect));
                // Searches the store for the publisher named in moreAppsChannel, with the same
                // store-then-web fallback as rating; the same intent is reused with only its data
                // replaced.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.moreAppsChannel)));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.moreAppsChannel)));
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

            default:
                break;

        }
    }


    private void adjustPrivacyPolicyText() {
        privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicyTextView);
        // OR-ing UNDERLINE_TEXT_FLAG into the current paint flags adds the underline and keeps
        // every other flag set.
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A change of consent comes back to this activity through consentUpdated.
                new ConsentAds(MainActivity.this).showMyConsentDialog(true);
            }
        });
    }

    @Override
    public void consentUpdated() {
        // Finishes this screen and relaunches from StartActivity with a cross-fade, so the start
        // flow runs again after consent changes.
        finish();
        startActivity(new Intent(this, StartActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


}
