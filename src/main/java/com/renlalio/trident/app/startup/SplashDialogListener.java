/*
 * Forwards a dialog button click, with its dialog and button index, to SplashActivity.l for the
 * activity given at construction.
 */
package com.renlalio.trident.app.startup;

import android.content.DialogInterface;

public final class SplashDialogListener implements DialogInterface.OnClickListener {
    public SplashActivity activity;

    public SplashDialogListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SplashActivity.l(activity, dialog, which);
    }
}
