package com.renlalio.trident.app.services.sendTroubleshootingDataService;

import android.os.StrictMode;
import android.os.strictmode.Violation;

import llbaejwufq.Loader;

public final class VmViolationListener implements StrictMode.OnVmViolationListener {
    public boolean enabled;
    public String tag;

    static {
        Loader.l(1638992539);
    }

    /**
     * The first native call builds the field values and the second applies them to this instance.
     * Keep that order, since the second takes the first's result.
     */
    public VmViolationListener(String tag, boolean enabled) {
        Object[] fields = VmViolationListener.$llbaejwufq$B80b38efa(tag, enabled);
        VmViolationListener.$llbaejwufq$E80b38efa(this, fields);
    }

    private static native Object[] $llbaejwufq$B80b38efa(String tag, boolean enabled);
    private static native void $llbaejwufq$E80b38efa(Object instance, Object fields);

    @Override
    public final native void onVmViolation(Violation v);
}
