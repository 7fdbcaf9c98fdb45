/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves: a plain placeholder that lets
 * the app's ad code run. It serves no real ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * One ad request. It carries the user's consent choice, which the placeholder ads show.
 */
public class AdRequest {

    private final boolean personalized;

    public AdRequest(boolean personalized) {
        this.personalized = personalized;
    }

    /**
     * Ads are served only while the device is online, like the real service.
     */
    static boolean served(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    String label() {
        return personalized ? "Personalised placeholder ad" : "Non-personalised placeholder ad";
    }
}
