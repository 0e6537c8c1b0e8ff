/*
 * Keeps the activity's MobileManagerService reference in step with the binding. A connection sets
 * it from the local binder, and a disconnection clears it to null.
 */
package com.renlalio.trident.app.activities

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.renlalio.trident.app.services.mobileService.MobileManagerService

internal class MobileServiceConnection(
    private val activity: TridentMainActivity
) : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        // The cast expects the service's LocalBinder, and any other binder type throws
        // ClassCastException.
        val localBinder = service as MobileManagerService.LocalBinder
        activity.setMobileManagerService(localBinder.getService())
    }

    override fun onServiceDisconnected(name: ComponentName) {
        activity.setMobileManagerService(null)
    }
}
