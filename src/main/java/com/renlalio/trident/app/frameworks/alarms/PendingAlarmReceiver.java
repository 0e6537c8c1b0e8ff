package com.renlalio.trident.app.frameworks.alarms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.renlalio.trident.app.frameworks.alarms.events.AMSensorEndingEvent;
import com.renlalio.trident.app.frameworks.core.AppClock;
import com.renlalio.trident.app.frameworks.eventbus.EventBus;

/**
 * Warns that the sensor's wear time runs out: one alarm per warning still ahead of the stored end
 * (SENSOR_ENDING_AT, ms); when one fires while the sensor runs, AMSensorEndingEvent asks for the
 * ending-soon notification.
 */
public class PendingAlarmReceiver extends BroadcastReceiver {
    private static String TAG;
    private static String INTENT_FIELD_WARN_INTERVAL = "INTENT_FIELD_WARN_INTERVAL";

    /** The warnings, in minutes before the end (three days, one day, one hour); the index is the request code. */
    private static final int[] WARN_INTERVALS = {3 * 24 * 60, 24 * 60, 60};

    // Static Methods
    /** The set warning with this request code, or null when none is set. */
    private static PendingIntent getPendingIntent(Context context, int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode, new Intent(context, PendingAlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void CancelAlarms(Context context) {
        android.app.AlarmManager alarmManager = context.getSystemService(android.app.AlarmManager.class);
        for (int requestCode = 0; requestCode < WARN_INTERVALS.length; requestCode++) {
            PendingIntent pendingIntent = getPendingIntent(context, requestCode);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
    }

    /** Sets the warning interval minutes before the stored end, exact where the phone allows it. */
    private static void addEndingAlarm(Context context, int requestCode, int interval) {
        long triggerAt = sensorEndingAt(context) - interval * 60_000L;
        Intent intent = new Intent(context, PendingAlarmReceiver.class).putExtra(INTENT_FIELD_WARN_INTERVAL, interval);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        android.app.AlarmManager alarmManager = context.getSystemService(android.app.AlarmManager.class);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    /** Sets the warnings still ahead of the stored end, in place of those set before; none without a sensor. */
    public static void postNextEndingAlarm(Context context) {
        CancelAlarms(context);
        for (int requestCode = 0; requestCode < WARN_INTERVALS.length; requestCode++) {
            if (sensorEndingAt(context) - WARN_INTERVALS[requestCode] * 60_000L > AppClock.currentTimeMillis()) {
                addEndingAlarm(context, requestCode, WARN_INTERVALS[requestCode]);
            }
        }
    }

    private static long sensorEndingAt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("SENSOR_ENDING_AT", 0L);
    }

    // Instance Methods
    /** A warning is due: while the sensor still runs, the minutes it warns of go out as AMSensorEndingEvent. */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (sensorEndingAt(context) > AppClock.currentTimeMillis()) {
            EventBus.getInstance().sendEvent(new AMSensorEndingEvent(intent.getIntExtra(INTENT_FIELD_WARN_INTERVAL, 0)));
        }
    }


    private static native void $llbaejwufq$COI();
}
