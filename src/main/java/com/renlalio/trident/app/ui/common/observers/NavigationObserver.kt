package com.renlalio.trident.app.ui.common.observers

import androidx.lifecycle.Observer
import androidx.navigation.NavController
import app.sensor.StageMarker
import com.renlalio.trident.app.util.NavigationHelper

/**
 * Turns the agreement stage published by the sensor activation view model into navigation:
 * Pending opens the terms of use, Failed the privacy notice, Completed the phone warnings.
 */
class NavigationObserver(private val navController: NavController) {

    fun createObserver(): Observer<StageMarker> = Observer { stage ->
        val destination = when (stage) {
            StageMarker.Pending -> "termsOfUseAcceptanceFragment"
            StageMarker.Failed -> "privacyNoticeAcceptanceFragment"
            StageMarker.Completed -> "phoneWarningsNoticeAcceptanceFragment"
            else -> null
        }
        destination?.let { NavigationHelper.navigateToAgreementsGraph(navController, it) }
    }
}
