/*
 * A screen-less entry point into the agreements graph that reads a destination key from its
 * navigation arguments when attached. It then tells the graph-scoped view model which agreement
 * screen is opening and navigates straight there. It removes itself from the back stack on the
 * way, so Back from the target screen skips it. Keys it does not recognise open terms of use.
 */
package com.renlalio.trident.app.ui.agreements.view

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.ui.agreements.viewModel.AgreementsViewModel
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R

class AgreementsEntryPointFragment : Fragment() {

    private val args by navArgs<AgreementsEntryPointFragmentArgs>()
    /**
     * Scoped to agreements_graph, so the same instance is shared with the agreement screens in
     * that graph and survives this fragment being popped.
     */
    private val agreementsViewModel by navGraphViewModels<AgreementsViewModel>(
        R.id.agreements_graph
    )

    /**
     * Routing happens here, before any view would be created, so the user never sees this
     * fragment's own content.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Each branch first records the choice in the view model, then yields the action ID used
        // below, so the view model is updated before navigation starts.
        val navDestinationId = when (args.agreementsGraphDestination) {
            CREATE_AN_ACCOUNT_FRAGMENT -> {
                agreementsViewModel.navigateToCreateAnAccount()
                R.id.action_AgreementsEntryPointFragment_to_CreateAnAccountFragment
            }
            HIPAA_NOTICE_ACCEPTANCE_FRAGMENT -> {
                agreementsViewModel.navigateToHipaaNotice()
                R.id.action_AgreementsEntryPointFragment_to_HIPAANoticeAcceptanceFragment
            }
            PHONE_WARNINGS_NOTICE_ACCEPTANCE_FRAGMENT -> {
                agreementsViewModel.navigateToPhoneWarningsNotice()
                R.id.action_AgreementsEntryPointFragment_to_PhoneWarningsNoticeAcceptanceFragment
            }
            PRIVACY_NOTICE_ACCEPTANCE_FRAGMENT -> {
                agreementsViewModel.navigateToPrivacyNotice()
                R.id.action_AgreementsEntryPointFragment_to_PrivacyNoticeAcceptanceFragment
            }
            RESEARCH_ACCEPTANCE_FRAGMENT -> {
                agreementsViewModel.navigateToResearchNotice()
                R.id.action_AgreementsEntryPointFragment_to_ResearchAcceptanceFragment
            }
            TERMS_OF_USE_ACCEPTANCE_FRAGMENT -> {
                agreementsViewModel.navigateToTermsOfUseNotice()
                R.id.action_AgreementsEntryPointFragment_to_TermsOfUseAcceptanceFragment
            }
            // default case
            else -> {
                // Any unmatched key, such as an empty or misspelled string, is treated exactly
                // like TERMS_OF_USE_ACCEPTANCE_FRAGMENT.
                agreementsViewModel.navigateToTermsOfUseNotice()
                R.id.action_AgreementsEntryPointFragment_to_TermsOfUseAcceptanceFragment
            }
        }

        // Remove this entry point from the back stack when navigating away
        navigateTo(
            findNavController(),
            navDestinationId,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.agreementsEntryPointFragment, true)
                .build()
        )
    }

    /**
     * Callers must pass one of these six keys as the agreementsGraphDestination argument.
     * ARG_AGREEMENTS_GRAPH_DESTINATION has the same text as that argument's name.
     */
    companion object {
        const val CREATE_AN_ACCOUNT_FRAGMENT = "createAnAccountFragment"
        const val HIPAA_NOTICE_ACCEPTANCE_FRAGMENT = "hipaaAcceptanceFragment"
        const val PHONE_WARNINGS_NOTICE_ACCEPTANCE_FRAGMENT = "phoneWarningsNoticeAcceptanceFragment"
        const val PRIVACY_NOTICE_ACCEPTANCE_FRAGMENT = "privacyNoticeAcceptanceFragment"
        const val RESEARCH_ACCEPTANCE_FRAGMENT = "researchAcceptanceFragment"
        const val TERMS_OF_USE_ACCEPTANCE_FRAGMENT = "termsOfUseAcceptanceFragment"
        const val ARG_AGREEMENTS_GRAPH_DESTINATION = "agreementsGraphDestination"
    }
}
