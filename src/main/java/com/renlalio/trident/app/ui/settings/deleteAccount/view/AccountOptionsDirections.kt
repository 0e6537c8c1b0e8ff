/*
 * Builds the navigation actions that leave the account options screen: one toward delete-account
 * confirmation and one toward sign out.
 */
package com.renlalio.trident.app.ui.settings.deleteAccount.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

/**
 * The private constructor leaves the companion factories as the only way to use this class.
 */
class AccountOptionsDirections private constructor() {
    companion object {
        fun toDeleteAccount(): NavDirections = ActionOnlyNavDirections(R.id.action_AccountOptionsFragment_to_DeleteAccountFragment)
        fun toSignOut(): NavDirections = ActionOnlyNavDirections(R.id.action_AccountOptionsFragment_to_SignOutFragment)
    }
}
