/*
 * Holds the help menu screen's two navigation arguments and rebuilds them from a Bundle, using the
 * declared defaults for any key that is absent.
 */
package com.renlalio.trident.app.ui.help.view

import android.os.Bundle
import androidx.navigation.NavArgs

data class HelpMenuFragmentArgs(
    val openAlarmTutorial: Boolean = false,
    val compatibilityStatusSource: String = "HelpFragment"
) : NavArgs {

    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun fromBundle(bundle: Bundle): HelpMenuFragmentArgs {
            // Setting the class loader first lets the bundle unparcel its contents with this app's
            // classes.
            bundle.setClassLoader(HelpMenuFragmentArgs::class.java.classLoader)
            val __openAlarmTutorial : Boolean
            if (bundle.containsKey("openAlarmTutorial")) {
                __openAlarmTutorial = bundle.getBoolean("openAlarmTutorial")
            } else {
                __openAlarmTutorial = false
            }
            // If the key is present but holds a null string, this throws instead of defaulting, so
            // "HelpFragment" is used only when the key is missing.
            val __compatibilityStatusSource : String?
            if (bundle.containsKey("compatibilityStatusSource")) {
                __compatibilityStatusSource = bundle.getString("compatibilityStatusSource")
                if (__compatibilityStatusSource == null) {
                    throw IllegalArgumentException("Argument \"compatibilityStatusSource\" is marked as non-null but was passed a null value.")
                }
            } else {
                __compatibilityStatusSource = "HelpFragment"
            }
            return HelpMenuFragmentArgs(__openAlarmTutorial, __compatibilityStatusSource)
        }
    }
}
