/*
 * Holds the entry screen's arguments: the activation destination to open next and whether the
 * sensor is warming up. Both are restored from a Bundle, with "newSensorApplyFragment" and false
 * used when a key is missing.
 */
package com.renlalio.trident.app.ui.physical.view

import android.os.Bundle
import androidx.navigation.NavArgs

data class NewSensorEntryPointFragmentArgs(
  val sensorActivationDestination: String = "newSensorApplyFragment",
  val sensorIsWarmingUp: Boolean = false,
) : NavArgs {
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): NewSensorEntryPointFragmentArgs {
      bundle.classLoader = NewSensorEntryPointFragmentArgs::class.java.classLoader
      val __sensorActivationDestination : String?
      if (bundle.containsKey("sensorActivationDestination")) {
        __sensorActivationDestination = bundle.getString("sensorActivationDestination")
        // A key that is present but holds null is rejected rather than defaulted, so only an
        // absent key produces "newSensorApplyFragment".
        if (__sensorActivationDestination == null) {
          throw IllegalArgumentException("Argument \"sensorActivationDestination\" is marked as non-null but was passed a null value.")
        }
      } else {
        __sensorActivationDestination = "newSensorApplyFragment"
      }
      val __sensorIsWarmingUp : Boolean
      // The flag is read independently of the destination, so one key can default while the other
      // is taken from the Bundle.
      if (bundle.containsKey("sensorIsWarmingUp")) {
        __sensorIsWarmingUp = bundle.getBoolean("sensorIsWarmingUp")
      } else {
        __sensorIsWarmingUp = false
      }
      return NewSensorEntryPointFragmentArgs(__sensorActivationDestination, __sensorIsWarmingUp)
    }
  }
}
