/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves: a plain placeholder that lets
 * the app's ad code run. It serves no real ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Banner: a plain strip with a label, shown once its request is served.
 */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setVisibility(View.GONE);
        setGravity(Gravity.CENTER);
        setPadding(0, 24, 0, 24);
        setBackgroundColor(0xFFFFE082);
        setTextColor(0xFF212121);
    }

    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AdRequest.served(getContext())) {
                    setText("Banner: " + request.label());
                    setVisibility(View.VISIBLE);
                }
            }
        }, AdLoader.LOAD_TIME);
    }
}
