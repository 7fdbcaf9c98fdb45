/*
 * Dialog that applies the ringtone named by its title to one of four targets. Each click first
 * copies "<title>.mp3" through UIApplication.doCopy. Types 0 to 2 then register the file in
 * MediaStore and make it the system default ringtone, notification or alarm. Type 3 opens a
 * contact picker whose result goes to the host activity. Without WRITE_CONTACTS the contact path
 * requests it and stops; currentRingtoneType keeps the last choice so setRingtone can run it
 * again. A native ad can be shown in a section that stays hidden until setNativeAd is called.
 */
package com.app.ringtonesnew.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.ringtonesnew.R;
import com.app.ringtonesnew.helpers.UIApplication;
import com.app.ringtonesnew.start.AdHelper;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OptionsDialog extends Dialog implements
        View.OnClickListener{
    private Activity activity;
    /**
     * Starts at 0 (RINGTONE) and is overwritten by every setRingtoneFromExternalStorage call,
     * including ones that stop early.
     */
    private int currentRingtoneType = 0;
    LinearLayout ringtone, contact, alarm, notification;
    private TextView title, ringtoneText, contactText, alarmText, notificationText;


    /**
     * The int values are what setRingtoneFromExternalStorage compares against: 0 to 2 take the
     * MediaStore path, and 3 takes the contact picker.
     */
    public enum RingtoneType
    {
        RINGTONE(0),
        NOTIFICATION(1),
        ALARM(2),
        CONTACT(3);

        private final int ringtoneType;

        RingtoneType(int ringtoneType) {
            this.ringtoneType = ringtoneType;
        }

        public int getValue() {
            return ringtoneType;
        }
    }


    public OptionsDialog(Activity a) {
        super(a);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.options_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A dim amount of 0 leaves the screen behind the dialog undimmed.
        params.dimAmount = 0f;

        ringtone = (LinearLayout) findViewById(R.id.ringtone);

        contact = (LinearLayout) findViewById(R.id.contact);

        alarm = (LinearLayout) findViewById(R.id.alarm);

        notification = (LinearLayout) findViewById(R.id.notification);
        title = (TextView)findViewById(R.id.title_settings);
        ringtoneText = (TextView)findViewById(R.id.set_ringtone);
        contactText = (TextView)findViewById(R.id.set_contact);
        alarmText = (TextView)findViewById(R.id.set_alarm);
        notificationText = (TextView)findViewById(R.id.set_notification);

        // The ad section stays hidden until setNativeAd fills it.
        findViewById(R.id.native_dialog).setVisibility(View.GONE);
        Typeface typeface = UIApplication.getTypeface(getContext(), 2);
        title.setTypeface(typeface);
        ringtoneText.setTypeface(typeface);
        contactText.setTypeface(typeface);
        alarmText.setTypeface(typeface);
        notificationText.setTypeface(typeface);

        ringtone.setOnClickListener(this);

        contact.setOnClickListener(this);

        alarm.setOnClickListener(this);

        notification.setOnClickListener(this);

    }

    /**
     * The title view is assigned in onCreate, so this needs the dialog to have been created first.
     * The text set here also becomes the base of the file name and the MediaStore title.
     */
    public void setTitle(String title){
        this.title.setText(title);
    }

    /**
     * Casts the view's text straight to String, so it works only while that text is a plain
     * String.
     */
    public String getTitle(){
        return (String) this.title.getText();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ringtone:
                setRingtoneFromExternalStorage(RingtoneType.RINGTONE.getValue());
                break;
            case R.id.notification:
                setRingtoneFromExternalStorage(RingtoneType.NOTIFICATION.getValue());
                break;
            case R.id.alarm:
                setRingtoneFromExternalStorage(RingtoneType.ALARM.getValue());
                break;
            case R.id.contact:
                setRingtoneFromExternalStorage(RingtoneType.CONTACT.getValue());
                break;
        }
    }

    /**
     * Repeats the last requested target, or RINGTONE if none was requested yet.
     */
    public void setRingtone() {
        setRingtoneFromExternalStorage(currentRingtoneType);
    }

    public void setRingtoneFromExternalStorage(int ringtoneType) {
        currentRingtoneType = ringtoneType;
        try {
            // The copy runs before the permission check, so it repeats on every retry. An
            // IOException shows the error toast and stops here, since nothing can be set.
            UIApplication.doCopy(activity, title.getText().toString().concat(".mp3"));

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the contact target needs this permission. The request result goes to the activity
        // under code 101, and this method returns without setting anything.
        if(ringtoneType == RingtoneType.CONTACT.getValue() &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) !=
                        PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_CONTACTS}, 101);
            return;
        }
        String ringtoneTitle = title.getText().toString();

        // Covers RINGTONE, NOTIFICATION and ALARM. Any value above 3 or below 0 matches neither
        // branch and does nothing after the copy.
        if(ringtoneType >= 0 && ringtoneType <= 2) {

            // The source is read from the app's external Ringtones directory, under
            // "Ringtones/<app name>/<title>.mp3".
            File myDir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_RINGTONES) +
                    File.separator +
                    "Ringtones" +
                    File.separator +
                    activity.getString(R.string.app_name));

            File sourceFile = new File(myDir, title.getText().toString().concat(".mp3"));

            Uri uri = null;
            int type;
            String message;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, title.getText().toString());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // File.length() gives 0 if the file is absent.
            values.put(MediaStore.MediaColumns.SIZE, sourceFile.length());
            values.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
            // All four flags are set whatever the target. The default actually changed is picked
            // by the type below.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

            if (ringtoneType == RingtoneType.RINGTONE.getValue()) {

                message = "'" + ringtoneTitle + "' " + activity.getString(R.string.successfully_set_ringtone);
                type = RingtoneManager.TYPE_RINGTONE;
            }
            else if (ringtoneType == RingtoneType.NOTIFICATION.getValue()) {
                message = "'" + ringtoneTitle + "' " + activity.getString(R.string.successfully_set_notification);
                type = RingtoneManager.TYPE_NOTIFICATION;
            }
            else {
                message = "'" + ringtoneTitle + "' " + activity.getString(R.string.successfully_set_alarm);
                type = RingtoneManager.TYPE_ALARM;
            }

            // On Android 10 and later, the row is inserted as pending, the bytes are streamed into
            // it, and then IS_PENDING is cleared so the entry becomes visible. An exception or a
            // null insert result leaves uri null, which leads to the error toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri newUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                try {
                    Uri insertedUri = activity.getContentResolver().insert(newUri, values);
                    if (insertedUri != null) {
                        OutputStream outputStream = activity.getContentResolver().openOutputStream(insertedUri);
                        if (outputStream != null) {
                            UIApplication.copy(new FileInputStream(sourceFile), outputStream);
                        }
                        // Clearing first makes the update touch only IS_PENDING.
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        activity.getContentResolver().update(insertedUri, values, null, null);
                        uri = insertedUri;
                    }
                } catch (Exception e) {

                }
            } else {
                // Before Android 10, the row points at the file path through DATA. Any row with
                // the same path is deleted first, so the insert leaves a single row for it.
                values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
                Uri newUri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
                try {
                    if(newUri != null) {
                        activity.getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=?", new String[] {sourceFile.getAbsolutePath()});
                        uri = activity.getContentResolver().insert(newUri, values);
                    }
                } catch (Exception e) {

                }
            }

            // A null uri means the MediaStore entry was not created, and no default is changed.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(activity, type, uri);

                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
            }
            // The interstitial is requested for "onSet" whether setting succeeded or failed.
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
        else if(ringtoneType == RingtoneType.CONTACT.getValue()) {

            // The picked contact comes back to the activity's onActivityResult with request code
            // 73729.
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
            pickContactIntent.setType("vnd.android.cursor.dir/contact");
            activity.startActivityForResult(pickContactIntent, 73729);
        }
    }

    /**
     * Binds the headline, call-to-action and media view to the ad layout, then shows it with its
     * spacer. The views come from findViewById, so it must run after onCreate.
     */
    public void setNativeAd(UnifiedNativeAd unifiedNativeAd) {
        UnifiedNativeAdView layout = (UnifiedNativeAdView) findViewById(R.id.native_dialog);
        TextView title = (TextView)findViewById(R.id.nativeTitle);
        MediaView coverImage = (MediaView) findViewById(R.id.nativeCover);
        TextView button = (TextView)findViewById(R.id.nativeButton);

        title.setText(unifiedNativeAd.getHeadline());
        button.setText(unifiedNativeAd.getCallToAction());

        layout.setHeadlineView(title);
        layout.setCallToActionView(button);
        layout.setMediaView(coverImage);
        layout.setNativeAd(unifiedNativeAd);
        layout.setVisibility(View.VISIBLE);
        findViewById(R.id.space).setVisibility(View.VISIBLE);
    }
}
