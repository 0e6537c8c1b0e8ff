/*
 * Binds the activity to MobileManagerService through the activity's mobileServiceConnection.
 */
package com.renlalio.trident.app.activities

import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.services.mobileService.MobileManagerService

fun bindServiceCoroutine(activity: TridentMainActivity) {
    val serviceIntent = Intent(activity.applicationContext, MobileManagerService::class.java)
    // BIND_AUTO_CREATE creates the service if it is not running, and the bound service arrives
    // later through the connection's callback.
    activity.bindService(
        serviceIntent,
        activity.mobileServiceConnection,
        Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
    )
}
