package com.renlalio.trident.app.services.analytics

import android.os.Bundle

/** Where the app reports usage events and user properties. */
interface Analytics {
    fun event(keyName: String)
    fun event(keyName: String, data: Bundle?)
    fun logEvent(name: String, data: Bundle?)
    fun property(name: String, property: String?)
    fun setAnalyticsEnabled(enabled: Boolean)
}
