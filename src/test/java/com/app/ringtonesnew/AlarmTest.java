/*
 * Drives the unlock alarm through Robolectric's shadow alarm and notification managers: firing it,
 * rebooting, and following its notification into the app. Each case reads the stored count
 * "Unlocked" and the set "UnlockedRngs", and checks notification id 1250 and whether a next alarm
 * is scheduled.
 */
package com.app.ringtonesnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.app.ringtonesnew.alarm.AlarmReceiver;
import com.app.ringtonesnew.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;

/**
 * tile() searches only the grid's laid-out children, so the tall screen qualifier gives the grid
 * room to lay out rows down to position 9.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AlarmTest extends AppTest {

    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void eachAlarmUnlocksTheNextIdAndNotifiesAndComesBackWhileIdsRemain() {
        startHome();
        // Three firings in turn are expected to store 8, 9 and 10 and add each to the set, and
        // only the first two schedule another alarm.
        for (int id = 8; id <= 10; id++) {
            fire();
            assertEquals(id, prefs.getInt("Unlocked", 0));
            assertTrue(prefs.getStringSet("UnlockedRngs", new HashSet<>()).contains(String.valueOf(id)));
            Notification notification = shadowOf(notifications).getNotification(1250);
            assertEquals(app.getString(R.string.notif_title), shadowOf(notification).getContentTitle());
            assertEquals(StartActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            assertEquals(id < 10, shadowOf(alarms).peekNextScheduledAlarm() != null);
        }

        // Clearing the old notification first lets the assertNull below show that this broadcast,
        // sent as AlarmService's own intent, posts none and leaves the count at 10.
        notifications.cancelAll();
        app.sendBroadcast(new Intent(app.getPackageName()).setClass(app, AlarmReceiver.class));
        idle(0);
        assertNull(shadowOf(notifications).getNotification(1250));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(10, prefs.getInt("Unlocked", 0));
    }

    @Test
    public void afterBootTheAlarmIsSetAgainWhileIdsRemain() {
        prefs.edit().putInt("Unlocked", 7).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(1250));

        // Each pass cancels the alarm that the previous boot set, so with Unlocked at 9 the boot
        // must schedule one or the next pass fails on a null alarm; at 10 none is set.
        for (int last = 9; last <= 10; last++) {
            alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
            prefs.edit().putInt("Unlocked", last).apply();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle(0);
        }
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void theNotificationOpensTheAppWithTheRingtoneUnlocked() throws Exception {
        startHome();
        fire();
        shadowOf(notifications).getNotification(1250).contentIntent.send();
        // The notification started StartActivity, and with consent stored it goes straight on to
        // MainActivity.
        RingtonesActivity ringtones = openRingtones(next(start(shadowOf(app).getNextStartedActivity()), MainActivity.class));
        assertEquals(R.drawable.play, drawable(tile(ringtones, 7), R.id.listen));
        assertEquals(R.drawable.lock, drawable(tile(ringtones, 9), R.id.listen));
    }

    /**
     * Fires the next scheduled alarm and runs the broadcast it queued on the main looper.
     */
    private void fire() {
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle(0);
    }
}
