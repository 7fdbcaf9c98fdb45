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
 * Offers a rewarded video to unlock a ringtone. Yes shows the video, no only closes the dialog.
 */
public class RewardDialog extends Dialog implements View.OnClickListener {

    private Activity activity;

    public RewardDialog(Activity a) {
        super(a);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.question_dialog);
        ((TextView) findViewById(R.id.message)).setText(R.string.reward_message);
        findViewById(R.id.yes).setOnClickListener(this);
        findViewById(R.id.no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.yes)
            AdHelper.getInstance(activity).showRewardedVideo();
    }
}
