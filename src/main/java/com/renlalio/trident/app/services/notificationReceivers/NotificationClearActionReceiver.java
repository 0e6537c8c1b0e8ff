package com.renlalio.trident.app.services.notificationReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType;

/**
 * Both methods are still native: nothing registers or sends to this receiver yet.
 */
public final class NotificationClearActionReceiver extends BroadcastReceiver {

    @Override
    public native void onReceive(Context context, Intent intent);

    private final native void notifyAlarmEngineClear(GlucoseNotificationType glucoseNotificationType);

}
