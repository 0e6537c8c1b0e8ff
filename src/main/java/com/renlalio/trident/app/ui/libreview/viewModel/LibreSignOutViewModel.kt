package com.renlalio.trident.app.ui.libreview.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager2
import com.renlalio.trident.app.ui.libreview.data.SignOutHandler
import startup.StartUpManager
import alarmstour.AlarmsTourManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Turns the sign-out flow into SignOutState events. Local account state is cleared whether or not
 * the remote sign-out succeeds.
 */
class LibreSignOutViewModel : ViewModel() {
    private val serviceDirectory = ServiceDirectory.INSTANCE
    private val signOutHandler: SignOutHandler by lazy { SignOutHandler(serviceDirectory) }
    private val libreAccountManager = LibreAccountManager2
    private val startUpManager = StartUpManager
    private val tridentMainActivityManager = TridentMainActivityManager

    val signOutEvent: LiveEvent<SignOutState> = LiveEvent()

    sealed class SignOutState {
        object SignOutLoading : SignOutState()
        object SignedOut : SignOutState()
        object SignOutFailed : SignOutState()
    }

    /**
     * flowOn(Dispatchers.IO) moves only the upstream flow. onEach runs in viewModelScope on the
     * main thread, which is why setValue can be used.
     */
    fun singOutRequest() {
        signOutHandler.signOut()
            .flowOn(Dispatchers.IO)
            .onEach {
                when (it) {
                    SignOutHandler.SignOutResult.LoadingResult -> signOutEvent.setValue(
                        SignOutState.SignOutLoading
                    )
                    is SignOutHandler.SignOutResult.SignedOutResult -> {
                        // Local state is cleared before SignedOut is emitted, so observers
                        // reacting to the event already see the signed-out account.
                        performSignOut()
                        signOutEvent.setValue(
                            SignOutState.SignedOut
                        )
                    }
                    is SignOutHandler.SignOutResult.ErrorResult -> {
                        // A failed remote sign-out still clears local data. Only the emitted state
                        // differs from the success path.
                        performSignOut()
                        signOutEvent.setValue(
                            SignOutState.SignOutFailed
                        )
                    }

                }
            }.launchIn(viewModelScope)
    }

    fun hasAccount() = !libreAccountManager.isAccountless()


    private fun performSignOut() {
        // User logout should clear all data
        libreAccountManager.setSignedIn(false)

        // Make sure we reset the main activity
        tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateHome)

        // Make sure that when user signs back on that we proceed directly to the SensorResults screen
        startUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)

        // Since they are signed out, we can unhideTour
        libreAccountManager.setHideTour(false)

        // if we are still in accountless mode, go ahead and reset everything back to show the tour
        if (libreAccountManager.isAccountless()) {
            // The tour flags are re-enabled only in accountless mode. Signed-out account users
            // keep their tour flags.
            libreAccountManager.setAccountType(
                "accountless"
            )
            libreAccountManager.setShowTour(true)
            libreAccountManager.setShowAlarmsTour(true)
            libreAccountManager.setShowSensorTour(true)

        } else {
            // User is in HealthConnect mode, so reset the HC User back to the signout accountType
            libreAccountManager.setAccountType("accountUser_SignedOut")
        }

        // Let's reset tour manager
        AlarmsTourManager.setActiveTour(null)

        // Clear data usage agreements
        Bootstrapper.agreementsManager.setDataUsageAgreed(false)

        // Remember the last account id, then clear it
        Bootstrapper.sharedPreferences.edit()
            .putString("LAST_USER_LOGIN_ACCOUNT_ID", libreAccountManager.accountId ?: "").commit()
        // commit() above writes synchronously, so the last account id is stored before it is
        // cleared here. A null id is stored as an empty string.
        libreAccountManager.setAccountId(null)

        // Logged analytics events wrt changes
        ServiceDirectory.INSTANCE.analyticsManager.identify("na")
        ServiceDirectory.INSTANCE.analyticsManager.property("logged_in", "FALSE")
    }
}
