/*
 * Builds the navigation requests that leave the alarm configuration screen for three setup
 * screens: glucose, glucose non-edit and signal loss. Each private data class pairs one fixed
 * action id with the two integer arguments. It packs them into a Bundle whenever `arguments` is
 * read. Callers get instances only through the companion factories, which hand them back typed as
 * plain NavDirections. The keys "menuName" and "alarmType" must match what
 * AlarmSetupGlucoseFragmentArgs.fromBundle reads, or that screen throws for a missing argument.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

/**
 * The private constructor means this class is never instantiated; it exists only as a namespace
 * for the companion factories.
 */
class AlarmScreensConfigurationFragmentDirections private constructor() {
    /**
     * Being a data class gives value equality, so two directions built from the same menuName and
     * alarmType compare equal.
     */
    private data class ActionAlarmConfigurationFragmentToAlarmSetupGlucoseFragment(
        val menuName: Int,
        val alarmType: Int
    ) : NavDirections {
        override val actionId: Int = R.id.action_alarmConfigurationFragment_to_alarmSetupGlucoseFragment

        override val arguments: Bundle
            get() {
                // A new Bundle is built on every read, so changing one returned Bundle never
                // affects later reads.
                val result = Bundle()
                result.putInt("menuName", this.menuName)
                result.putInt("alarmType", this.alarmType)
                return result
            }
    }

    private data class ActionAlarmConfigurationFragmentToAlarmSetupGlucoseNonEditFragment(
        val menuName: Int,
        val alarmType: Int
    ) : NavDirections {
        override val actionId: Int =
            R.id.action_alarmConfigurationFragment_to_alarmSetupGlucoseNonEditFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("menuName", this.menuName)
                result.putInt("alarmType", this.alarmType)
                return result
            }
    }

    private data class ActionAlarmConfigurationFragmentToAlarmSetupSignalLossFragment(
        val menuName: Int,
        val alarmType: Int
    ) : NavDirections {
        override val actionId: Int =
            R.id.action_alarmConfigurationFragment_to_alarmSetupSignalLossFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("menuName", this.menuName)
                result.putInt("alarmType", this.alarmType)
                return result
            }
    }

    /**
     * Each factory takes the arguments positionally, so swapping menuName and alarmType still
     * compiles but delivers them under the wrong keys.
     */
    companion object {
        fun actionAlarmConfigurationFragmentToAlarmSetupGlucoseFragment(
            menuName: Int,
            alarmType: Int
        ): NavDirections = ActionAlarmConfigurationFragmentToAlarmSetupGlucoseFragment(
                menuName,
                alarmType
            )

        fun actionAlarmConfigurationFragmentToAlarmSetupGlucoseNonEditFragment(
            menuName: Int,
            alarmType: Int
        ): NavDirections =
            ActionAlarmConfigurationFragmentToAlarmSetupGlucoseNonEditFragment(
                menuName,
                alarmType
            )

        fun actionAlarmConfigurationFragmentToAlarmSetupSignalLossFragment(
            menuName: Int,
            alarmType: Int
        ): NavDirections =
            ActionAlarmConfigurationFragmentToAlarmSetupSignalLossFragment(
                menuName,
                alarmType
            )
    }
}
