package com.renlalio.trident.app.startup;

import android.content.DialogInterface;

import llbaejwufq.Loader;

public final class SplashDialogListener implements DialogInterface.OnClickListener {
    public SplashActivity activity;

    static {
        Loader.l(-1080083287);
    }

    /**
     * One native call builds the field values and a second one assigns them to this instance. Keep
     * that order.
     */
    public SplashDialogListener(SplashActivity activity) {
        Object[] fields = SplashDialogListener.$llbaejwufq$B5267a0be(activity);
        SplashDialogListener.$llbaejwufq$E5267a0be(this, fields);
    }

    private static native Object[] $llbaejwufq$B5267a0be(SplashActivity activity);
    private static native void $llbaejwufq$E5267a0be(Object instance, Object fields);

    @Override
    public final native void onClick(DialogInterface dialog, int which);
}
