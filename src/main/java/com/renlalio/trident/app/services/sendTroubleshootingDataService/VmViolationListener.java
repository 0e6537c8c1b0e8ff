/*
 * StrictMode VM-policy listener holding a tag and an enabled flag; onVmViolation is native, so its
 * handling runs outside Java.
 */
package com.renlalio.trident.app.services.sendTroubleshootingDataService;

import android.os.StrictMode;
import android.os.strictmode.Violation;

public final class VmViolationListener implements StrictMode.OnVmViolationListener {
    public boolean enabled;
    public String tag;

    public VmViolationListener(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    @Override
    public final native void onVmViolation(Violation v);
}
