package com.renlalio.trident.app.ui.agreements.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

/** Actions from the terms of use screen to the other agreement screens of agreements_graph. */
object AgreementDirections {
    fun privacy(): NavDirections =
        ActionOnlyNavDirections(R.id.action_TermsOfUseAcceptanceFragment_To_PrivacyNoticeAcceptanceFragment)

    fun hipaa(): NavDirections =
        ActionOnlyNavDirections(R.id.action_TermsOfUseAcceptanceFragment_To_HIPAAAcceptanceFragment)

    fun createAccount(): NavDirections =
        ActionOnlyNavDirections(R.id.action_TermsOfUseAcceptanceFragment_To_CreateAnAccountFragment)

    fun research(): NavDirections =
        ActionOnlyNavDirections(R.id.action_TermsOfUseAcceptanceFragment_To_ResearchAcceptanceFragment)
}
