package com.app.ringtonesnew.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.app.ringtonesnew.R;

/**
 * Asks whether ads may be personalised and stores the choice in shared_prefs. A choice made for
 * the first time or changed is told to the activity when it is a ConsentListener.
 */
public class ConsentAds {

    private static final String PERSONALIZED = "personalizedAds";

    public interface ConsentListener {
        void consentUpdated();
    }

    private Activity activity;

    public ConsentAds(Activity activity) {
        this.activity = activity;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
    }

    public static boolean isChosen(Context context) {
        return prefs(context).contains(PERSONALIZED);
    }

    public static boolean isPersonalized(Context context) {
        return prefs(context).getBoolean(PERSONALIZED, false);
    }

    /**
     * cancelable is true where the dialog may close without a choice, as from the privacy policy
     * link; the first start needs one.
     */
    public void showMyConsentDialog(boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.consent_personalised, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(true);
                    }
                })
                .setNegativeButton(R.string.consent_non_personalised, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(false);
                    }
                })
                .show();
    }

    private void choose(boolean personalized) {
        boolean changed = !isChosen(activity) || isPersonalized(activity) != personalized;
        prefs(activity).edit().putBoolean(PERSONALIZED, personalized).apply();
        if (changed && activity instanceof ConsentListener)
            ((ConsentListener) activity).consentUpdated();
    }
}
