package com.renlalio.trident.app.services.notificationReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import llbaejwufq.Loader;

/**
 * onReceive is native. The library loads once, when the class is initialised.
 */
public final class SystemBootReceiver extends BroadcastReceiver {
    static {
        System.loadLibrary("llbaejwufq");
        Loader.l(1364885756);
    }

    @Override
    public native void onReceive(Context context, Intent intent);

}
