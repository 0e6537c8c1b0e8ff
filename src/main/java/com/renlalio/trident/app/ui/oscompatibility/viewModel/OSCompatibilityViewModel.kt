package com.renlalio.trident.app.ui.oscompatibility.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import compatibility.CompatibilityStatus

/**
 * Drives the OS compatibility screen: where Next, back and the guide button lead, and whether the
 * user has already gone through the check.
 */
class OSCompatibilityViewModel : ViewModel() {

    sealed class NavigationEvent {
        object NavigateToGuide : NavigationEvent()
        object Finish : NavigationEvent()
        object ConfirmCountry : NavigationEvent()
        object Login : NavigationEvent()
        object Continue : NavigationEvent()
        object UnitOfMeasure : NavigationEvent()
    }

    private val _statusEvents = LiveEvent<NavigationEvent>()
    val statusEvents: LiveData<NavigationEvent> = _statusEvents

    /** The check is complete once accepted, unless the main activity asked to show it again. */
    fun isCompatibilityComplete(): Boolean =
        Bootstrapper.getAgreementsManager().hasAcceptedOsCompatibility == true &&
            !TridentMainActivityManager.startOSCompatibilityFragmentFromTridentMainActivity

    fun isStatusAvailable(): Boolean = CompatibilityStatus.getSavedStatus() != null

    fun openGuide() {
        _statusEvents.value = NavigationEvent.NavigateToGuide
    }

    /**
     * After setup the user goes on with the app; during onboarding a signed-in (or accountless)
     * user goes to the unit tour, otherwise to sign-in when an account is linked, else to country
     * confirmation.
     */
    fun onNextClicked() {
        Bootstrapper.getAgreementsManager().setCompatibilityScreenShown(true)
        TridentMainActivityManager.setStartOSCompatibilityFragmentFromTridentMainActivity(false)
        _statusEvents.value = when {
            LibreAccountManager.isSetupComplete() -> NavigationEvent.Continue
            LibreAccountManager.isLoggedIn() || LibreAccountManager.isAccountlessUser() -> NavigationEvent.UnitOfMeasure
            LibreAccountManager.isAccountLinked() -> NavigationEvent.Login
            else -> NavigationEvent.ConfirmCountry
        }
    }

    /** Toolbar back: leaves the screen after setup, closes the app during onboarding. */
    fun onNavigateBack() {
        _statusEvents.value =
            if (LibreAccountManager.isSetupComplete()) NavigationEvent.Continue else NavigationEvent.Finish
    }

    /** System back: while a required check is not complete the app is closed, else same as toolbar back. */
    fun onBackAction() {
        if (!isCompatibilityComplete() && CompatibilityStatus.getSavedStatus() == CompatibilityStatus.INCOMPATIBLE) {
            _statusEvents.value = NavigationEvent.Finish
        } else {
            onNavigateBack()
        }
    }
}
