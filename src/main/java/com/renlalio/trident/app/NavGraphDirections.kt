package com.renlalio.trident.app

import android.os.Bundle
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

/**
 * Global actions of nav_graph.
 */
class NavGraphDirections private constructor() {
    private data class ActionGlobalCreateAccount(val agreementsGraphDestination: String) : NavDirections {
        override val actionId: Int = R.id.action_global_createAccount

        override val arguments: Bundle
            get() = Bundle().apply { putString("agreementsGraphDestination", agreementsGraphDestination) }
    }

    companion object {
        fun actionGlobalCreateAccount(agreementsGraphDestination: String): NavDirections =
            ActionGlobalCreateAccount(agreementsGraphDestination)
    }
}
