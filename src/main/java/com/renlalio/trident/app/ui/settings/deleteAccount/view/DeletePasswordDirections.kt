/*
 * Builds the single navigation action that leads from delete confirmation to the password entry
 * step; the class cannot be instantiated.
 */
package com.renlalio.trident.app.ui.settings.deleteAccount.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class DeletePasswordDirections private constructor() {
    companion object {
        fun toDeletePassword(): NavDirections = ActionOnlyNavDirections(R.id.action_AccountOptionsFragment_to_DeleteAccountPasswordFragment)
    }
}
