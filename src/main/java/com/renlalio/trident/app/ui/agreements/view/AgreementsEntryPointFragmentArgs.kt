/*
 * Holds the one navigation argument naming which agreements destination to open, and reads it back
 * from a Bundle with the same default the constructor uses.
 */
package com.renlalio.trident.app.ui.agreements.view

import android.os.Bundle
import androidx.navigation.NavArgs

data class AgreementsEntryPointFragmentArgs(
    val agreementsGraphDestination: String = "TermsOfUseAcceptanceFragment"
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AgreementsEntryPointFragmentArgs {
            bundle.setClassLoader(AgreementsEntryPointFragmentArgs::class.java.classLoader)
            val agreementsGraphDestination: String
            // If the key is absent, the value falls back to the default, but if the key is present
            // with a null value, it is rejected with IllegalArgumentException rather than
            // defaulted.
            if (bundle.containsKey("agreementsGraphDestination")) {
                agreementsGraphDestination = bundle.getString("agreementsGraphDestination")
                    ?: throw IllegalArgumentException("Argument \"agreementsGraphDestination\" is marked as non-null but was passed a null value.")
            } else {
                agreementsGraphDestination = "TermsOfUseAcceptanceFragment"
            }
            return AgreementsEntryPointFragmentArgs(agreementsGraphDestination)
        }
    }
}
