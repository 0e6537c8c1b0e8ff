package com.renlalio.trident.app.services.analytics.keys

/** Names under which the app reports analytics events. */
object AnalyticsKeys {
    /** Which sign-in or sensor check failed; the key is the name, as the events' "type" values use it. */
    enum class AuthFailureType {
        FSLLAuthFailure,
        BLEAuthFailure,
        LVAuthFailure,
        SensorAuthFailure;

        val key: String
            get() = name
    }
}
