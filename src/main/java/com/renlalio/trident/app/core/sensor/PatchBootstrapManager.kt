package com.renlalio.trident.app.core.sensor

/** Whether the sensor (patch) stack has been set up since the app started or the account was wiped. */
object PatchBootstrapManager {
    @Volatile
    private var initialized = false

    fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
    }
}
