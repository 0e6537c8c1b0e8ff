package com.renlalio.trident.app.frameworks.alarms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PendingAlarmReceiver extends BroadcastReceiver {
    private static String TAG;
    private static String INTENT_FIELD_WARN_INTERVAL;

    // Static Methods
    private static native PendingIntent getPendingIntent(Context context, int requestCode);

    public static native void CancelAlarms(Context context);

    private static native void addEndingAlarm(Context context, int requestCode, int interval);

    public static native void postNextEndingAlarm(Context context);

    // Instance Methods
    @Override
    public native void onReceive(Context context, Intent intent);


    private static native void $llbaejwufq$COI();
}
