/*
 * Builds the navigation action from the entry screen to the apply screen, and carries the
 * warming-up flag in its Bundle.
 */
package com.renlalio.trident.app.ui.physical.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class SensorApplyDestination private constructor() {
    private data class ActionNewSensorEntryPointFragmentToNewSensorApplyFragment(
        val sensorIsWarmingUp: Boolean = false
    ) : NavDirections {
        override val actionId: Int = R.id.action_NewSensorEntryPointFragment_to_NewSensorApplyFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                // The flag is always written, even when false, so
                // NewSensorApplyFragmentArgs.fromBundle finds the key instead of falling back to
                // its own default.
                result.putBoolean("sensorIsWarmingUp", this.sensorIsWarmingUp)
                return result
            }
    }

    companion object {
        fun actionToNewSensorApplyFragment(sensorIsWarmingUp: Boolean = false): NavDirections
                = ActionNewSensorEntryPointFragmentToNewSensorApplyFragment(sensorIsWarmingUp)
    }
}
