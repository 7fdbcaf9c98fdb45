package com.app.ringtonesnew.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.app.ringtonesnew.R;
import com.app.ringtonesnew.start.AdHelper;

/**
 * Asks whether to leave the app. Yes shows the exit interstitial when one is loaded and finishes
 * the activity once it closes, or at once without one; no only closes the dialog. Other
 * yes-or-no questions extend it with their own message and answer to yes.
 */
public class ExitDialog extends Dialog implements View.OnClickListener {

    protected Activity activity;
    private int message;

    public ExitDialog(Activity a) {
        this(a, R.string.exit_message);
    }

    protected ExitDialog(Activity a, int message) {
        super(a);
        this.activity = a;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.question_dialog);
        ((TextView) findViewById(R.id.message)).setText(message);
        findViewById(R.id.yes).setOnClickListener(this);
        findViewById(R.id.no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.yes)
            onYes();
    }

    protected void onYes() {
        AdHelper.getInstance(activity).showExitAdAndFinish();
    }
}
