/*
 * Player dialog that plays no audio itself. User actions go out through OnItemClickListener, and
 * the caller sends the playback state back through setters such as setDuration, setProgress,
 * setTime, setVolume and setPlayingIcon. position is the current list index: next and previous
 * change it, and the new value is reported through onMelodyChanged once the title has slid out.
 * Two handlers time the title marquee started by startPlayAnim, and stopPlayAnim cancels it.
 * Listener calls are not null-checked, so a listener must be set before the user can touch the
 * controls.
 */
package com.app.ringtonesnew.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.ringtonesnew.R;
import com.app.ringtonesnew.helpers.UIApplication;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class PlayDialog extends Dialog implements View.OnClickListener{

    public Activity c;
    TextView title, titleSlide, time, duration;
    SeekBar progressBar, volumeBar;
    ImageView play, next, previous, speaker, options;
    RelativeLayout dialog;
    UnifiedNativeAdView nativeLayout;
    /**
     * millis is the exact duration from setDuration, used to turn seek positions into
     * milliseconds. volume holds the level from before the last mute so toggleVolume can restore
     * it.
     */
    int millis, seconds, volume, position;
    /**
     * Each handler times one delayed step of startPlayAnim, and stopPlayAnim clears both.
     */
    Handler handler1, handler2;

    /**
     * Implemented by the caller, which does the actual playback, seeking, volume and list
     * navigation.
     */
    public interface OnItemClickListener {
        void onPlayClicked(int position);
        void onProgressChanged(int progress);
        void onVolumeChanged(int volume);
        void onOptionsClicked(int position);
        void onMelodyChanged(int position, boolean direction);
    }

    OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public PlayDialog(Activity a, int position) {
        super(a);
        this.c = a;
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.play_dialog);
        // While the dialog has focus, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0f;

        dialog = (RelativeLayout)findViewById(R.id.play_dialog);
        nativeLayout = (UnifiedNativeAdView)findViewById(R.id.native_dialog);
        title = (TextView)findViewById(R.id.playTitle);
        titleSlide = (TextView)findViewById(R.id.slideTitle);
        play = (ImageView) findViewById(R.id.playButton);

        previous = (ImageView) findViewById(R.id.previous);
        next = (ImageView) findViewById(R.id.next);
        speaker = (ImageView) findViewById(R.id.speaker);
        options = (ImageView) findViewById(R.id.optionsButton);



        progressBar = (SeekBar) findViewById(R.id.progress);
        time = (TextView)findViewById(R.id.currentTime);
        duration = (TextView)findViewById(R.id.totalTime);
        volumeBar = (SeekBar) findViewById(R.id.volumeBar);

        nativeLayout.setVisibility(View.GONE);
        Typeface typeface = UIApplication.getTypeface(c, 2);
        title.setTypeface(typeface);
        titleSlide.setTypeface(typeface);
        time.setTypeface(typeface);
        duration.setTypeface(typeface);

        // A no-argument Handler binds to the looper of the thread running onCreate.
        handler1 = new Handler();
        handler2 = new Handler();

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser) {

                if (changedByUser) {
                    // Converts the bar position to milliseconds as progress/500 of the duration.
                    // The int multiplication runs before the division; e.g. progress 250 with
                    // millis 30000 gives 7500000/500 = 15000.
                    onItemClickListener.onProgressChanged(progress * millis/500);
                }
            }
        });


        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser) {
                // The icon follows every change, including setVolume calls. Only user drags are
                // reported to the listener.
                setVolumeIcon(progress);
                if (changedByUser)
                    onItemClickListener.onVolumeChanged(progress);
            }
        });

        play.setOnClickListener(this);

        previous.setOnClickListener(this);

        next.setOnClickListener(this);

        speaker.setOnClickListener(this);

        options.setOnClickListener(this);

        // Seeking stays off until setProgressTouchEnabled(true) is called.
        progressBar.setEnabled(false);
    }

    public void setTitle(String title){
        this.title.setText(title);
        this.titleSlide.setText(title);
    }

    // 1 = stopped, 2 = playing, 3 = locked, 4 = unlock by video
    public void setPlayingIcon(int status) {
        // Status 2 leaves the options alpha as it was, and values outside 1 to 4 change nothing.
        switch(status){
            case 1:
                play.setImageResource(R.drawable.play);
                play.clearAnimation();

                setOptionsEnabled(true);
                break;
            case 2:
                play.setImageResource(R.drawable.stop);
                play.clearAnimation();
                break;
            case 3:
                play.setImageResource(R.drawable.lock);
                play.clearAnimation();

                setOptionsEnabled(false);
                break;
            case 4:
                play.setImageResource(R.drawable.video);

                Animation animation = AnimationUtils.loadAnimation(c, R.anim.icon_animate);
                play.startAnimation(animation);

                setOptionsEnabled(false);
                break;
        }
    }

    public void setOptionsEnabled(boolean isEnabled) {
        // Only the alpha changes; the button stays clickable and still reports onOptionsClicked.
        options.setAlpha(isEnabled ? 1.0f : 0.7f);
    }

    public void setLockedBackground(boolean isLocked) {
        int backgroundDrawableId = isLocked ? R.drawable.play_bg_locked : R.drawable.play_bg;
        Drawable backgroundDrawable = ContextCompat.getDrawable(c, backgroundDrawableId);
        findViewById(R.id.ringtoneDialog).setBackground(backgroundDrawable);
    }

    /**
     * Moves the bar only forward, or back to 0 for a reset; e.g. with the bar at 120,
     * setProgress(100) is ignored and setProgress(0) applies.
     */
    public void setProgress(int progress){
        if(progress > progressBar.getProgress() || progress == 0)
            progressBar.setProgress(progress);
    }

    public void setTime(int time){
        // Rounds milliseconds to the nearest second: 1499 gives floor(1.999) = 1, and 1500 gives
        // 2.
        String text = String.valueOf((int)Math.floor(time / 1000f + 0.5f)) + " sec";
        this.time.setText(text);
    }

    public void setDuration(int duration){
        millis = duration;
        // seconds is rounded the same way for display, while millis keeps the exact value for seek
        // conversion.
        seconds = (int)Math.floor(duration / 1000f + 0.5f);
        String text = String.valueOf(seconds) + " sec";
        this.duration.setText(text);
    }

    public void setPreviousEnabled(boolean enabled){
        previous.setEnabled(enabled);
        if(enabled){
            previous.setAlpha(1.0f);
        }
        else{
            previous.setAlpha(0.5f);
        }
    }

    public void setNextEnabled(boolean enabled){
        next.setEnabled(enabled);
        if(enabled){
            next.setAlpha(1.0f);
        }
        else{
            next.setAlpha(0.5f);
        }
    }

    public void setMaxVolume(int maxVolume){
        volumeBar.setMax(maxVolume);
    }

    private void setVolumeIcon(int progress){

        // The thresholds are fixed whatever the bar's max: 0 is mute, 1 to 4 low, 5 to 9 medium,
        // and 10 or more high.
        if (progress == 0)
            speaker.setImageResource(R.drawable.mute);
        else if (progress < 5)
            speaker.setImageResource(R.drawable.low_volume);
        else if (progress < 10)
            speaker.setImageResource(R.drawable.medium_volume);
        else
            speaker.setImageResource(R.drawable.high_volume);
    }

    public void setVolume(int volume){
        volumeBar.setProgress(volume);
    }

    public void setProgressTouchEnabled(boolean touchEnabled) {
        progressBar.setEnabled(touchEnabled);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playButton:
                onItemClickListener.onPlayClicked(position);
                break;
            case R.id.previous:
                previous.startAnimation(AnimationUtils.loadAnimation(c, R.anim.click_effect));
                // Previous and next only animate here; the listener is told of the change when the
                // slide animation ends.
                slideTitleAnim(false, R.anim.slide_right, R.anim.slide_from_left);
                break;
            case R.id.next:
                next.startAnimation(AnimationUtils.loadAnimation(c, R.anim.click_effect));
                slideTitleAnim(true, R.anim.slide_left, R.anim.slide_from_right);
                break;
            case R.id.speaker:
                toggleVolume();
                break;
            case R.id.optionsButton:
                onItemClickListener.onOptionsClicked(position);
                break;
        }
    }



    /**
     * Next increments position with no upper bound, so the caller limits it through
     * setNextEnabled. Previous stops at 0. onMelodyChanged gets the already updated position, then
     * the incoming title animation starts.
     */
    private void slideTitleAnim(boolean nextSong, int slideAnim, int titleAnim) {

        if(nextSong) {
            position++;
        }
        else if (position > 0)
            position--;

        // Cancels any running marquee so its delayed steps cannot restart over the slide.
        stopPlayAnim();
        final Animation slide = AnimationUtils.loadAnimation(c, slideAnim);

        slide.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                onItemClickListener.onMelodyChanged(position, nextSong);
                title.startAnimation(AnimationUtils.loadAnimation(c, titleAnim));
            }
        });

        title.startAnimation(slide);
    }


    /**
     * Runs in sequence: title slides at once, titleSlide appears and animates at 500 ms, and title
     * animates again at 3500 ms. Calling it again first cancels any steps still pending.
     */
    public void startPlayAnim() {
        stopPlayAnim();
        final Animation slide1 = AnimationUtils.loadAnimation(c, R.anim.slide_play_start);
        final Animation slide2 = AnimationUtils.loadAnimation(c, R.anim.slide_play_1);
        final Animation slide3 = AnimationUtils.loadAnimation(c, R.anim.slide_play_1);
        title.startAnimation(slide1);

        handler1.postDelayed(new Runnable() {
            public void run() {
                titleSlide.setVisibility(View.VISIBLE);
                titleSlide.startAnimation(slide2);
            }
        }, 500);

        handler2.postDelayed(new Runnable() {
            public void run() {
                    title.startAnimation(slide3);
            }
        }, 3500);
    }

    public void stopPlayAnim() {
        // A null token removes every pending callback and message posted to that handler.
        handler1.removeCallbacksAndMessages(null);
        handler2.removeCallbacksAndMessages(null);
        title.clearAnimation();
        titleSlide.clearAnimation();
        titleSlide.setVisibility(View.INVISIBLE);
    }

    /**
     * Mutes by saving the current level and setting 0, or restores the saved level when already at
     * 0; e.g. 7 becomes 0, then 7 again. With no level saved yet, restoring sends 0. setVolume
     * triggers the bar listener as a non-user change, so the listener is notified only once, from
     * here.
     */
    public void toggleVolume() {
        int currentVolume = volumeBar.getProgress();

        if(currentVolume > 0) {
            volume = currentVolume;
            setVolume(0);
            onItemClickListener.onVolumeChanged(0);
        }
        else {
            setVolume(volume);
            onItemClickListener.onVolumeChanged(volume);
        }
    }

    /**
     * Fills the ad section hidden in onCreate and shows it with its spacer.
     */
    public void setNativeAd(UnifiedNativeAd unifiedNativeAd) {
        TextView title = (TextView)findViewById(R.id.nativeTitle);
        MediaView coverImage = (MediaView) findViewById(R.id.nativeCover);
        TextView button = (TextView)findViewById(R.id.nativeButton);

        title.setText(unifiedNativeAd.getHeadline());
        button.setText(unifiedNativeAd.getCallToAction());

        nativeLayout.setHeadlineView(title);
        nativeLayout.setCallToActionView(button);
        nativeLayout.setMediaView(coverImage);
        nativeLayout.setNativeAd(unifiedNativeAd);
        nativeLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.space).setVisibility(View.VISIBLE);
    }
}
