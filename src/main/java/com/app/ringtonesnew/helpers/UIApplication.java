package com.app.ringtonesnew.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.format.Formatter;

import com.app.ringtonesnew.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's Application. On create it reads the ringtones from the assets and sizes the grid
 * items. It also keeps the unlock state that the screens and the alarm share.
 */
public class UIApplication extends Application {

    /**
     * Asset folder of the ringtones.
     */
    private static final String RINGTONES = "ringtones";

    public static int TOTAL_NUM_OF_RINGTONES;
    /**
     * The last ringtones, which the alarm unlocks one by one.
     */
    public static int NUM_OF_NOTIFICATIONS = 3;
    public static int NUM_OF_UNLOCKED_RNGS;
    /**
     * The position that unlockRingtone() adds to UNLOCKED_RNGS.
     */
    public static int UNLOCKED_RNG;
    public static Set<String> UNLOCKED_RNGS = new HashSet<String>();

    public static String[] arrayOfMelodyNames;
    public static String[] arrayOfMelodyResources;
    public static String[] arrayOfRingtoneSize;

    public static float PADDING;
    public static int ITEM_WIDTH, ITEM_HEIGHT;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            arrayOfMelodyNames = getAssets().list(RINGTONES);
            Arrays.sort(arrayOfMelodyNames);
            TOTAL_NUM_OF_RINGTONES = arrayOfMelodyNames.length;
            arrayOfMelodyResources = new String[TOTAL_NUM_OF_RINGTONES];
            arrayOfRingtoneSize = new String[TOTAL_NUM_OF_RINGTONES];

            for (int i = 0; i < TOTAL_NUM_OF_RINGTONES; i++) {
                arrayOfMelodyResources[i] = RINGTONES + File.separator + arrayOfMelodyNames[i];
                AssetFileDescriptor afd = getAssets().openFd(arrayOfMelodyResources[i]);
                arrayOfRingtoneSize[i] = Formatter.formatShortFileSize(this, afd.getLength());
                afd.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        NUM_OF_UNLOCKED_RNGS = TOTAL_NUM_OF_RINGTONES - NUM_OF_NOTIFICATIONS;

        // Items fill the screen's width in R.integer.columns columns, with a padding of 1/40 of an
        // item's width around each.
        ITEM_WIDTH = getResources().getDisplayMetrics().widthPixels / getResources().getInteger(R.integer.columns);
        ITEM_HEIGHT = ITEM_WIDTH * 3 / 4;
        PADDING = ITEM_WIDTH / 40f;
    }

    /**
     * 1 gives the medium face, any other value the regular one.
     */
    public static Typeface getTypeface(Context context, int type) {
        return Typeface.create(type == 1 ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Copies everything and closes both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    /**
     * Copies the ringtone to getExternalFilesDir(RINGTONES)/Ringtones/<app name>/<fileName>, where
     * the options dialog and the contact assignment read it.
     */
    public static void doCopy(Activity activity, String fileName) throws IOException {
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_RINGTONES) + File.separator + Environment.DIRECTORY_RINGTONES + File.separator + activity.getString(R.string.app_name));
        dir.mkdirs();
        copy(activity.getAssets().open(RINGTONES + File.separator + fileName), new FileOutputStream(new File(dir, fileName)));
    }

    public static void unlockRingtone() {
        // A copy, since the set may be the one SharedPreferences returned, which must not be
        // changed in place.
        UNLOCKED_RNGS = new HashSet<String>(UNLOCKED_RNGS);
        UNLOCKED_RNGS.add(String.valueOf(UNLOCKED_RNG));
    }
}
