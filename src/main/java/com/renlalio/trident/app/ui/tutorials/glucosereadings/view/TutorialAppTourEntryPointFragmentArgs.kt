/*
 * Carries the tutorial app tour graph destination key for the entry-point screen and rebuilds it
 * from a navigation argument bundle, defaulting to the welcome tutorial key.
 */
package com.renlalio.trident.app.ui.tutorials.glucosereadings.view

import android.os.Bundle
import androidx.navigation.NavArgs

data class TutorialAppTourEntryPointFragmentArgs(
    val tutorialAppTourGraphDestination: String = "WELCOME_TUTORIAL_FRAGMENT"
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TutorialAppTourEntryPointFragmentArgs {
            // Set before reading so the bundle unparcels with this class's loader.
            bundle.classLoader = TutorialAppTourEntryPointFragmentArgs::class.java.classLoader
            return TutorialAppTourEntryPointFragmentArgs(
                when {
                    // An absent key falls back to the default, but a key present with a null value
                    // makes requireNotNull throw IllegalArgumentException.
                    bundle.containsKey("tutorialAppTourGraphDestination") -> {
                        requireNotNull(bundle.getString("tutorialAppTourGraphDestination")) {
                            "Argument \"tutorialAppTourGraphDestination\" is marked as non-null but was passed a null value."
                        }
                    }
                    else -> "WELCOME_TUTORIAL_FRAGMENT"
                }
            )
        }
    }

}
