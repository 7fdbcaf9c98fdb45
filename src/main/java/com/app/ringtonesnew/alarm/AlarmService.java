package com.app.ringtonesnew.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The unlock alarm. It fires once, a fixed interval after startAlarm(), as a broadcast to
 * AlarmReceiver with the package name as its action.
 */
public class AlarmService {

    private static final long INTERVAL = AlarmManager.INTERVAL_DAY;

    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    public AlarmService(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(context.getPackageName());
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startAlarm() {
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, alarmIntent);
    }

    public void stopAlarm() {
        alarmManager.cancel(alarmIntent);
    }
}
