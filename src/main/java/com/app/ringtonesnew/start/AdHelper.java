package com.app.ringtonesnew.start;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.RewardedAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;

/**
 * The app's one ad helper: native ads, banners, the exit and action interstitials and the rewarded
 * video. Every request carries the consent choice that ConsentAds stores. getInstance keeps the
 * calling activity, on which ads show.
 */
public class AdHelper {

    public static final int EXIT_AD_ONLY = 1, ACTION_AD_ONLY = 2;

    public interface AdsListener {
        void nativeLoaded();

        void nativeFailed();
    }

    /**
     * Implemented by the activity that shows the rewarded video.
     */
    public interface RewardListener {
        void onRewardCompleted();
    }

    private static AdHelper instance;

    private Activity activity;
    private ArrayList<UnifiedNativeAd> nativeAds = new ArrayList<UnifiedNativeAd>();
    private InterstitialAd exitAd, actionAd;
    private RewardedAd rewardedAd;

    public static AdHelper getInstance(Activity activity) {
        if (instance == null)
            instance = new AdHelper();
        instance.activity = activity;
        return instance;
    }

    private AdRequest newRequest() {
        return new AdRequest(ConsentAds.isPersonalized(activity));
    }

    /**
     * Asks for count native ads. Once all have answered, the listener hears nativeLoaded() when
     * every one loaded and nativeFailed() otherwise.
     */
    public void initializeAdMobNative(final AdsListener listener, final int count) {
        // Each request fills a list of its own, so lists handed out earlier stay as they are.
        final ArrayList<UnifiedNativeAd> ads = new ArrayList<UnifiedNativeAd>();
        nativeAds = ads;
        new AdLoader(activity, new AdLoader.Listener() {
            int answered = 0;

            @Override
            public void onNativeAdLoaded(UnifiedNativeAd ad) {
                ads.add(ad);
                onAnswer();
            }

            @Override
            public void onAdFailedToLoad() {
                onAnswer();
            }

            private void onAnswer() {
                if (++answered < count)
                    return;
                if (ads.size() == count)
                    listener.nativeLoaded();
                else
                    listener.nativeFailed();
            }
        }).loadAds(newRequest(), count);
    }

    public ArrayList<UnifiedNativeAd> getAdMobNativeAds() {
        return nativeAds;
    }

    public void addAdMobBanner(RelativeLayout holder) {
        AdView banner = new AdView(holder.getContext());
        holder.addView(banner, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        banner.loadAd(newRequest());
    }

    /**
     * Loads the exit or the action interstitial again.
     */
    public void onReload(int type) {
        InterstitialAd ad = new InterstitialAd(activity);
        ad.loadAd(newRequest());
        if (type == EXIT_AD_ONLY)
            exitAd = ad;
        else
            actionAd = ad;
    }

    /**
     * Shows the action interstitial after a user action, when one is loaded.
     */
    public void showInterstitalForActionName(String actionName) {
        if (actionAd != null && actionAd.isLoaded())
            actionAd.show(activity);
    }

    /**
     * Shows the exit interstitial, when one is loaded, and finishes the activity once the ad
     * closes. Without one the activity finishes at once.
     */
    public void showExitAdAndFinish() {
        final Activity host = activity;
        if (exitAd == null || !exitAd.isLoaded()) {
            host.finish();
            return;
        }
        exitAd.show(host).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                host.finish();
            }
        });
    }

    public void initAdMobRewardedVideo() {
        rewardedAd = new RewardedAd(activity);
        rewardedAd.loadAd(newRequest());
    }

    public boolean isVideoReady() {
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    /**
     * Shows the loaded video and loads the next. The reward reaches the showing activity when it
     * is a RewardListener.
     */
    public void showRewardedVideo() {
        final Activity host = activity;
        rewardedAd.show(host, new RewardedAd.OnRewardListener() {
            @Override
            public void onRewarded() {
                if (host instanceof RewardListener)
                    ((RewardListener) host).onRewardCompleted();
            }
        });
        initAdMobRewardedVideo();
    }
}
