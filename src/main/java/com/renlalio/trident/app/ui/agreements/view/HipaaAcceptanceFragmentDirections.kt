/*
 * Exposes one navigation action, from the HIPAA acceptance screen to phone warnings acceptance, as
 * NavDirections with no arguments; the class cannot be instantiated.
 */
package com.renlalio.trident.app.ui.agreements.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class HipaaAcceptanceFragmentDirections private constructor() {
    companion object {
        fun actionToPhoneWarningsAcceptance(): NavDirections =
            ActionOnlyNavDirections(R.id.action_HipaaAcceptanceFragment_To_PhoneWarningsAcceptanceFragment)
    }
}
