package com.renlalio.trident.app.services.notificationService

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Broadcast receiver whose onReceive body is supplied by native code through JNI.
 */
class LocaleChangedReceiver : BroadcastReceiver() {
    val TAG: String = javaClass.simpleName

    override external fun onReceive(context: Context, intent: Intent)
}
