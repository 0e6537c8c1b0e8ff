/*
 * Carries the apply screen's warming-up flag, rebuilding it from a navigation Bundle and using
 * false when the key is absent.
 */
package com.renlalio.trident.app.ui.physical.view

import android.os.Bundle
import androidx.navigation.NavArgs

data class NewSensorApplyFragmentArgs(
    val sensorIsWarmingUp: Boolean = false,
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): NewSensorApplyFragmentArgs {
            // The class loader is set before any read so the Bundle unpacks with this app's
            // classes.
            bundle.classLoader = NewSensorApplyFragmentArgs::class.java.classLoader
            val __sensorIsWarmingUp: Boolean
            if (bundle.containsKey("sensorIsWarmingUp")) {
                __sensorIsWarmingUp = bundle.getBoolean("sensorIsWarmingUp")
            } else {
                __sensorIsWarmingUp = false
            }
            return NewSensorApplyFragmentArgs(__sensorIsWarmingUp)
        }
    }
}
