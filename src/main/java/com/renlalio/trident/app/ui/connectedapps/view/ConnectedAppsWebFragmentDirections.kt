/*
 * Supplies the NavDirections that move from the connected apps web screen to parent password
 * entry, with no arguments passed along.
 */
package com.renlalio.trident.app.ui.connectedapps.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class ConnectedAppsWebFragmentDirections private constructor() {
    companion object {
        fun actionToParentPassword(): NavDirections = ActionOnlyNavDirections(R.id.action_ConnectedAppsWebFragment_to_ParentPasswordFragment)
    }
}
