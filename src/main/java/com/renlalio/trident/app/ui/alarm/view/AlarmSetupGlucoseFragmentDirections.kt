/*
 * Builds the navigation requests that leave the glucose alarm configuration screen for the sound
 * and threshold setup screens. They carry the same menuName and alarmType pair forward under the
 * same Bundle keys. As in the configuration directions, each private data class fixes one action
 * id and builds a new Bundle on every read of `arguments`. The public companion factories are the
 * only way to create them.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class AlarmSetupGlucoseFragmentDirections private constructor() {
    private data class ActionAlarmGlucoseConfigurationFragmentToAlarmSetupSoundFragment(
        val menuName: Int,
        val alarmType: Int
    ) : NavDirections {
        /**
         * The action id is fixed when the object is created, so every instance from this factory
         * targets the same navigation action.
         */
        override val actionId: Int =
            R.id.action_alarmGlucoseConfigurationFragment_to_alarmSetupSoundFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("menuName", this.menuName)
                result.putInt("alarmType", this.alarmType)
                return result
            }
    }

    private data class ActionAlarmGlucoseConfigurationFragmentToAlarmSetupThresholdFragment(
        val menuName: Int,
        val alarmType: Int
    ) : NavDirections {
        override val actionId: Int =
            R.id.action_alarmGlucoseConfigurationFragment_to_alarmSetupThresholdFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("menuName", this.menuName)
                result.putInt("alarmType", this.alarmType)
                return result
            }
    }

    companion object {
        fun actionAlarmGlucoseConfigurationFragmentToAlarmSetupSoundFragment(
            menuName: Int,
            alarmType: Int
        ): NavDirections =
            ActionAlarmGlucoseConfigurationFragmentToAlarmSetupSoundFragment(
                menuName,
                alarmType
            )

        /**
         * The block body with return behaves exactly like the expression-bodied sound factory
         * above it.
         */
        fun actionAlarmGlucoseConfigurationFragmentToAlarmSetupThresholdFragment(
            menuName: Int,
            alarmType: Int
        ): NavDirections {
            return ActionAlarmGlucoseConfigurationFragmentToAlarmSetupThresholdFragment(
                menuName,
                alarmType
            )
        }
    }
}
