/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves: a plain placeholder that lets
 * the app's ad code run. It serves no real ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Loads native ads. Each asked-for ad answers on the main thread a moment later: a placeholder
 * ad while online, a failure otherwise.
 */
public class AdLoader {

    /** How long a request takes, in ms. */
    static final long LOAD_TIME = 500;

    private static final int[] COLORS = {0xFFEF6C00, 0xFF6A1B9A, 0xFF1565C0};

    public interface Listener {
        void onNativeAdLoaded(UnifiedNativeAd ad);

        void onAdFailedToLoad();
    }

    private final Context context;
    private final Listener listener;

    public AdLoader(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadAds(final AdRequest request, final int count) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    if (AdRequest.served(context)) {
                        listener.onNativeAdLoaded(new UnifiedNativeAd("Sample ad " + (i + 1), request.label(),
                                "Open", new ColorDrawable(COLORS[i % COLORS.length])));
                    } else {
                        listener.onAdFailedToLoad();
                    }
                }
            }
        }, LOAD_TIME);
    }
}
