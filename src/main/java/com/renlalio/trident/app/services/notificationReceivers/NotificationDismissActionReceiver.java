/*
 * Handles one broadcast in three independent steps. A glucose alarm type, when present, goes to
 * AlarmManager. Then the notification id is cancelled, and the sound of the named channel is
 * stopped through the shared media sound manager.
 */
package com.renlalio.trident.app.services.notificationReceivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.renlalio.trident.app.frameworks.alarms.AlarmManager;
import com.renlalio.trident.app.startup.Bootstrapper;
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType;

/**
 * The dismiss action of a posted notification: takes the banner down and stops its channel's
 * sound; a glucose alarm's dismissal also goes to the alarm engine.
 */
public final class NotificationDismissActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0; a null result skips only the alarm-engine step, and the
        // banner and sound steps still run.
        GlucoseNotificationType glucoseNotificationType = GlucoseNotificationType.Companion.deserialize(
                intent.getIntExtra("com.freestylelibre3.app.es.extras.NOTIFICATION_TYPE", 0));
        if (glucoseNotificationType != null) {
            notifyAlarmEngineDismissal(glucoseNotificationType);
        }
        // Without the id extra this cancels notification 0, because getIntExtra falls back to 0.
        cancelNotificationBanner(context, intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0));
        // A null channel id means no sound is stopped, but the banner has already been cancelled
        // by this point.
        String channelId = intent.getStringExtra(Notification.EXTRA_CHANNEL_ID);
        if (channelId != null) {
            stopChannelSound(channelId);
        }
    }

    private final void notifyAlarmEngineDismissal(GlucoseNotificationType glucoseNotificationType) {
        AlarmManager.getInstance().dismissAlarm(glucoseNotificationType.toAlarmEngineConstant());
    }

    private final void cancelNotificationBanner(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    private final void stopChannelSound(String channelId) {
        // Goes through the Bootstrapper singleton, so the media sound manager must exist before
        // this broadcast arrives.
        Bootstrapper.INSTANCE.getMediaSoundManager().stopChannel(channelId);
    }

}
