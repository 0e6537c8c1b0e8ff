package com.renlalio.trident.app.ui.libreview.view

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R

/**
 * Router of the account graph: on attach it goes on to the screen named by the graph's
 * accountGraphDestination argument and leaves the back stack, like the agreements entry point.
 */
class LibreViewAccountEntryPointFragment : Fragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val navDestinationId = when (arguments?.getString(ARG_ACCOUNT_GRAPH_DESTINATION)) {
            CONFIRM_COUNTRY_FRAGMENT -> R.id.action_LibreViewAccountEntryPointFragment_to_ConfirmCountryFragment
            CREATE_NEW_ACCOUNT_FRAGMENT -> R.id.action_LibreViewAccountEntryPointFragment_to_CreateNewAccountFragment
            OS_COMPATIBILITY_FRAGMENT -> R.id.action_LibreViewAccountEntryPointFragment_to_OSCompatibilityFragment
            else -> R.id.action_LibreViewAccountEntryPointFragment_to_LoginFragment
        }
        navigateTo(
            findNavController(),
            navDestinationId,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.libreViewAccountEntryPointFragment, true)
                .build()
        )
    }

    companion object {
        const val CONFIRM_COUNTRY_FRAGMENT = "CONFIRM_COUNTRY_FRAGMENT"
        const val CREATE_NEW_ACCOUNT_FRAGMENT = "CREATE_NEW_ACCOUNT_FRAGMENT"
        const val OS_COMPATIBILITY_FRAGMENT = "osCompatibilityFragment"
        const val ARG_ACCOUNT_GRAPH_DESTINATION = "accountGraphDestination"
    }
}
