/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves: a plain placeholder that lets
 * the app's ad code run. It serves no real ads.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen ad: a plain placeholder screen with a label that the user closes. One load serves
 * one show.
 */
public class InterstitialAd {

    private final Context context;
    private AdRequest request;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.this.request = request;
                loaded = AdRequest.served(context);
            }
        }, AdLoader.LOAD_TIME);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Dialog show(Activity activity) {
        loaded = false;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        TextView label = new TextView(activity);
        label.setText(getClass().getSimpleName() + ": " + request.label());
        label.setTextColor(0xFFFFFFFF);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        screen.addView(label);
        screen.addView(close);
        dialog.setContentView(screen);
        dialog.show();
        return dialog;
    }
}
