package com.renlalio.trident.app.ui.agreements.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

/** The steps that follow the privacy notice in agreements_graph: HIPAA, research, phone warnings. */
object AgreementsNavDirections {
    fun toFirstStep(): NavDirections =
        ActionOnlyNavDirections(R.id.action_PrivacyNoticeAcceptanceFragment_To_HIPAAAcceptanceFragment)

    fun toSecondStep(): NavDirections =
        ActionOnlyNavDirections(R.id.action_PrivacyNoticeAcceptanceFragment_To_ResearchAcceptanceFragment)

    fun toThirdStep(): NavDirections =
        ActionOnlyNavDirections(R.id.action_PrivacyNoticeAcceptanceFragment_To_PhoneWarningsAcceptanceFragment)
}
