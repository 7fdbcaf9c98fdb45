package com.app.ringtonesnew.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.app.ringtonesnew.MainActivity;

/**
 * The launcher. It asks for ad consent while no choice is stored, starts the ads and opens the
 * home screen.
 */
public class StartActivity extends Activity implements ConsentAds.ConsentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ConsentAds.isChosen(this)) {
            consentUpdated();
        } else {
            new ConsentAds(this).showMyConsentDialog(false);
        }
    }

    @Override
    public void consentUpdated() {
        AdHelper.getInstance(this).onReload(AdHelper.ACTION_AD_ONLY);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
