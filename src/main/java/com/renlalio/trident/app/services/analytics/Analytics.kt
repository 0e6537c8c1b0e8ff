package com.renlalio.trident.app.services.analytics

import android.os.Bundle

/** Where the app reports usage events and user properties. */
interface Analytics {
    fun event(keyName: String)
    fun event(keyName: String, data: Bundle?)
    fun logEvent(name: String, data: Bundle?)
    fun property(name: String, property: String?)
    fun setAnalyticsEnabled(enabled: Boolean)
    /** Reports the event and also records it as a non-fatal error. */
    fun logAsEventOrNFException(name: String, data: Bundle?)
    /** Ties later events to the signed-in user ("na" when there is none). */
    fun identify(userID: String)
}
