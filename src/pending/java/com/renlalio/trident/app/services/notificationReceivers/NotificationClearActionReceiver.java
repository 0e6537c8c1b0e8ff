package com.renlalio.trident.app.services.notificationReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType;

import llbaejwufq.Loader;

/**
 * Both methods run in native code, so the library must load before onReceive is first called.
 */
public final class NotificationClearActionReceiver extends BroadcastReceiver {
    static {
        System.loadLibrary("llbaejwufq");
        Loader.l(575216603);
    }

    @Override
    public native void onReceive(Context context, Intent intent);

    private final native void notifyAlarmEngineClear(GlucoseNotificationType glucoseNotificationType);

}
