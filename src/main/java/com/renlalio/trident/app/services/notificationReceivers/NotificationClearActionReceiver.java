/*
 * Turns the notification-type code carried by a broadcast into a glucose alarm type and passes its
 * alarm-engine constant to AlarmManager.dismissAlarm.
 */
package com.renlalio.trident.app.services.notificationReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlalio.trident.app.frameworks.alarms.AlarmManager;
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType;

/**
 * Runs when the user clears a glucose alarm's notification: the alarm engine learns that the alarm
 * was seen.
 */
public final class NotificationClearActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0; when deserialize yields null, the broadcast is ignored.
        GlucoseNotificationType glucoseNotificationType = GlucoseNotificationType.Companion.deserialize(
                intent.getIntExtra("com.freestylelibre3.app.es.extras.NOTIFICATION_TYPE", 0));
        if (glucoseNotificationType != null) {
            notifyAlarmEngineClear(glucoseNotificationType);
        }
    }

    private final void notifyAlarmEngineClear(GlucoseNotificationType glucoseNotificationType) {
        // Uses the same dismissAlarm call as the dismiss action, so the engine is not told whether
        // the notification was cleared or dismissed.
        AlarmManager.getInstance().dismissAlarm(glucoseNotificationType.toAlarmEngineConstant());
    }

}
