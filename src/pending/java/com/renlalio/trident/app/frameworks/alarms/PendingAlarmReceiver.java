package com.renlalio.trident.app.frameworks.alarms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import llbaejwufq.Loader;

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

    static {
        // Runs once at class initialisation, before any native method here. The library must load
        // before $llbaejwufq$COI is called; a failed load throws UnsatisfiedLinkError.
        System.loadLibrary("llbaejwufq");
        Loader.l(-917209286);
        $llbaejwufq$COI();
    }
}
