package com.renlalio.trident.app.services.notificationReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType;

import llbaejwufq.Loader;

/**
 * All four methods are native. The static block loads the library when the class is first used,
 * before any of them can run.
 */
public final class NotificationDismissActionReceiver extends BroadcastReceiver {
    static {
        System.loadLibrary("llbaejwufq");
        Loader.l(-1180445260);
    }

    @Override
    public native void onReceive(Context context, Intent intent);

    private final native void notifyAlarmEngineDismissal(GlucoseNotificationType glucoseNotificationType);

    private final native void cancelNotificationBanner(Context context, int notificationId);

    private final native void stopChannelSound(String channelId);

}
