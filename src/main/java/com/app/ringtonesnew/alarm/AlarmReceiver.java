/*
 * Handles two broadcasts: boot completion re-arms the alarm through AlarmService, and an action
 * equal to the package name posts a notification that opens StartActivity and then records one
 * more id as unlocked. Both paths first work out the next id to unlock from the "Unlocked"
 * counter, skipping ids already in the "UnlockedRngs" set. Nothing happens once that id passes
 * "RngNumber".
 */
package com.app.ringtonesnew.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.app.ringtonesnew.R;
import com.app.ringtonesnew.helpers.UIApplication;
import com.app.ringtonesnew.start.StartActivity;

import java.util.HashSet;
import java.util.Set;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        // With no saved counter, the default is TOTAL_NUM_OF_RINGTONES minus NUM_OF_NOTIFICATIONS,
        // so the first id handled is one above that.
        int unlockedId = mSharedPreferences.getInt("Unlocked", UIApplication.TOTAL_NUM_OF_RINGTONES - UIApplication.NUM_OF_NOTIFICATIONS);
        int rngNumber = mSharedPreferences.getInt("RngNumber", UIApplication.TOTAL_NUM_OF_RINGTONES);
        // Copy: the set returned by SharedPreferences must not be modified in place
        Set<String> unlockedIds = new HashSet<String>(mSharedPreferences.getStringSet("UnlockedRngs", new HashSet<String>()));

        // Steps to the next id, then past any already in the set; e.g. Unlocked 5 with the set
        // holding "6" and "7" gives 8.
        unlockedId++;

        while(unlockedIds.contains(String.valueOf(unlockedId)))
            unlockedId++;

        // Past the last id neither branch runs, so no alarm is re-armed and no notification is
        // posted.
        if(unlockedId > rngNumber)
            return;
        if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            // unlockedId is the next id to unlock, so the alarm is re-armed for it, the last one
            // (rngNumber) included.
            if(unlockedId <= rngNumber) {
                AlarmService alarmService = new AlarmService(context);
                alarmService.stopAlarm();
                alarmService.startAlarm();
            }
        }
        else if (intent.getAction().equalsIgnoreCase(context.getPackageName())) {
            Intent notificationIntent = new Intent(context, StartActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this activity
            // intent and updates it in place.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(context.getString(R.string.notif_title))
                    .setContentText(context.getString(R.string.notif_text))
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);

            builder.setContentIntent(pendingIntent);
            builder.addAction(R.drawable.ic_launcher, context.getString(R.string.notif_icon_text), pendingIntent);
            // The fixed id 1250 makes each new notification replace one still showing.
            notificationManager.notify(1250, builder.build());

            AlarmService alarmService = new AlarmService(context);
            // Strictly less than here, unlike the boot branch: when unlockedId equals rngNumber,
            // e.g. 20 of 20, the notification is posted but no further alarm is armed.
            if(unlockedId < rngNumber) {
                alarmService.stopAlarm();
                alarmService.startAlarm();
            }

            unlockedIds.add(String.valueOf(unlockedId));
            SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
            mSharedPreferencesEditor.putInt("Unlocked", unlockedId);
            mSharedPreferencesEditor.remove("UnlockedRngs");
            mSharedPreferencesEditor.putStringSet("UnlockedRngs", unlockedIds);
            mSharedPreferencesEditor.commit();
            mSharedPreferencesEditor.apply();
        }

    }


}
