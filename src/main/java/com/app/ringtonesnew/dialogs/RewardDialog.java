package com.app.ringtonesnew.dialogs;

import android.app.Activity;

import com.app.ringtonesnew.R;
import com.app.ringtonesnew.start.AdHelper;

/**
 * Offers a rewarded video to unlock a ringtone. Yes shows the video, no only closes the dialog.
 */
public class RewardDialog extends ExitDialog {

    public RewardDialog(Activity a) {
        super(a, R.string.reward_message);
    }

    @Override
    protected void onYes() {
        AdHelper.getInstance(activity).showRewardedVideo();
    }
}
