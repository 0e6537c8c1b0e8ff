/*
 * Holds the tutorial fragment's single navigation argument. fromBundle builds it from a Bundle and
 * uses false when the openAlarmTutorial key is absent, which matches the constructor default.
 */
package com.renlalio.trident.app.ui.tutorials.alarmsInfo.view

import android.os.Bundle
import androidx.navigation.NavArgs

data class AlarmTutorialFragmentArgs(
    val openAlarmTutorial: Boolean = false,
) : NavArgs {

    companion object {
        @JvmStatic
        @Suppress("NestedBlockDepth")
        fun fromBundle(bundle: Bundle): AlarmTutorialFragmentArgs {
            bundle.classLoader = AlarmTutorialFragmentArgs::class.java.classLoader
            // A missing key yields false here, the same value the constructor default gives.
            val __openAlarmTutorial: Boolean = if (bundle.containsKey("openAlarmTutorial")) {
                bundle.getBoolean("openAlarmTutorial")
            } else {
                false
            }
            return AlarmTutorialFragmentArgs(
                openAlarmTutorial = __openAlarmTutorial
            )
        }
    }
}
