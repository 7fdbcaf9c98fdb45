/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves: a plain placeholder that lets
 * the app's ad code run. It serves no real ads.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Rewarded video: the placeholder screen of InterstitialAd. It never grants the reward by itself:
 * only a test's own call to earnReward() does, while the video shows.
 */
public class RewardedAd extends InterstitialAd {

    public interface OnRewardListener {
        void onRewarded();
    }

    private static OnRewardListener showing;

    public RewardedAd(Context context) {
        super(context);
    }

    public void show(Activity activity, OnRewardListener listener) {
        showing = listener;
        show(activity).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showing = null;
            }
        });
    }

    /**
     * For tests only: the user has watched the video that shows now.
     */
    public static void earnReward() {
        if (showing != null) {
            showing.onRewarded();
        }
    }
}
