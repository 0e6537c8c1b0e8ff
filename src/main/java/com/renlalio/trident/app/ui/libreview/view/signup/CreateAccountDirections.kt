/*
 * Supplies two argument-free navigation actions from the create-account screen, one to adult and
 * one to minor registration; the private constructor leaves only the companion functions usable.
 */
package com.renlalio.trident.app.ui.libreview.view.signup

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class CreateAccountDirections private constructor() {
    companion object {
        fun adultRegistrationAction(): NavDirections =
            ActionOnlyNavDirections(R.id.action_CreateAccountFragment_to_AdultRegistrationFragment)

        fun minorRegistrationAction(): NavDirections =
            ActionOnlyNavDirections(R.id.action_CreateAccountFragment_to_MinorRegistrationFragment)
    }
}
