// Stand-in for the Braze marketing SDK's in-app message manager (com.braze:android-sdk-ui), which
// shows the service's in-app messages over the current activity. The marketing service is not
// rebuilt here; this plain stand-in only lets the app's calls run, keeping in memory which
// activity is registered and whether it was subscribed to in-app message events.
package com.braze.ui.inappmessage

import android.app.Activity
import android.content.Context

class BrazeInAppMessageManager private constructor() {
    /** The activity messages would be shown over, or null while none is registered. */
    var activity: Activity? = null
        private set

    /** True once subscribed to the SDK's in-app message events. */
    var subscribed: Boolean = false
        private set

    fun ensureSubscribedToInAppMessageEvents(context: Context) {
        subscribed = true
    }

    fun registerInAppMessageManager(activity: Activity) {
        this.activity = activity
    }

    fun unregisterInAppMessageManager(activity: Activity) {
        if (this.activity === activity) this.activity = null
    }

    companion object {
        private val instance = BrazeInAppMessageManager()

        @JvmStatic
        fun getInstance(): BrazeInAppMessageManager = instance
    }
}
