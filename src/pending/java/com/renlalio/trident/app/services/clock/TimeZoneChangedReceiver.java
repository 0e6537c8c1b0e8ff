package com.renlalio.trident.app.services.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import llbaejwufq.Loader;

/**
 * Class to handle the time zone change event
 */
public final class TimeZoneChangedReceiver extends BroadcastReceiver {

    private String TAG;

    static {
        // The native library must be loaded before any native method of this class is called, and
        // the static initializer does that when the class is first initialised.
        System.loadLibrary("llbaejwufq");
        Loader.l(-1748114684);
    }

    private static native Object[] $llbaejwufq$B141811ae();

    private static native void $llbaejwufq$E141811ae(Object receiver, Object state);

    public TimeZoneChangedReceiver() {
        // the native state is captured before the superclass constructor runs
        this($llbaejwufq$B141811ae());
    }

    /**
     * The state passed here is handed to $llbaejwufq$E141811ae together with this, only after
     * super() has returned.
     */
    private TimeZoneChangedReceiver(Object[] state) {
        super();
        $llbaejwufq$E141811ae(this, state);
    }

    public final native String getTAG();

    @Override
    public native void onReceive(Context context, Intent intent);


}
