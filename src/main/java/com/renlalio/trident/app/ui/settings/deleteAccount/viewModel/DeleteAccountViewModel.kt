/*
 * Runs account deletion with a password and turns each result from DeleteAccountHandler into an
 * event for the screen. The handler's flow is collected in viewModelScope, so collection stops
 * when the ViewModel is cleared. Loading and Error pass straight through. Success first clears
 * local state, then posts Success and updates analytics. Dependencies default to the Bootstrapper
 * instances, and callers can pass their own.
 */
package com.renlalio.trident.app.ui.settings.deleteAccount.viewModel

import alarmstour.AlarmsTourManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.common.Event2 as Event
import com.renlalio.trident.app.ui.libreview.data.DeleteAccountHandler
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class DeleteAccountViewModel(
    private val libreAccountManager: LibreAccountManager = Bootstrapper.libreAccountManager,
    private val deleteAccountHandler: DeleteAccountHandler = Bootstrapper.deleteAccountHandler,
    private val agreementsManager: AgreementsManager = Bootstrapper.agreementsManager
) : ViewModel() {

    /**
     * Only this class posts here; observers get the read-only deleteAccountEvent.
     */
    private val deleteAccountEventField = MutableLiveData<Event<DeleteAccountEvent>>()
    val deleteAccountEvent: LiveData<Event<DeleteAccountEvent>> get() = deleteAccountEventField

    /**
     * Each call starts a new collection, so a second tap during a request launches another one,
     * and both post to the same LiveData.
     */
    fun btnDeleteAccountClick(password: String) {
        // flowOn moves only the upstream handler work to IO. postValue delivers on the main
        // thread, and of several values posted before delivery only the last is seen.
        deleteAccountHandler.deleteAccount(password)
            .flowOn(Dispatchers.IO)
            .onEach { result ->
                when (result) {
                    is DeleteAccountHandler.DeleteAccountResult.Loading -> {
                        deleteAccountEventField.postValue(Event(DeleteAccountEvent.Loading))
                    }
                    is DeleteAccountHandler.DeleteAccountResult.Error -> {
                        deleteAccountEventField.postValue(Event(DeleteAccountEvent.Error(result.errorMessage, result.errorCode)))
                    }
                    is DeleteAccountHandler.DeleteAccountResult.Success -> {
                        // Reset all locally stored account and agreement state
                        libreAccountManager.loggedIn = false
                        libreAccountManager.email = ""
                        libreAccountManager.sessionActive = false
                        libreAccountManager.dataSyncEnabled = false
                        libreAccountManager.autoLogin = false
                        libreAccountManager.reportingEnabled = false
                        libreAccountManager.notificationsEnabled = false
                        libreAccountManager.passwordRequired = false
                        libreAccountManager.accountLinked = false
                        agreementsManager.privacyNoticeAgreementInfo = null
                        agreementsManager.phoneWarningsUpdate = false
                        agreementsManager.termsOfUseAgreementUpdate = false
                        agreementsManager.privacyNoticeAgreementUpdate = false

                        // After the flags are reset, the token and shared session are cleared,
                        // then the profile and alarms tour are reset with null.
                        libreAccountManager.accessToken = ""
                        LibreAccountManager2.clearSession()
                        libreAccountManager.updateUserProfile(null)
                        AlarmsTourManager.reset(null)

                        // Posted only after every local reset above has run.
                        deleteAccountEventField.postValue(Event(DeleteAccountEvent.Success))
                        ServiceDirectory.INSTANCE.analyticsManager.identify("na")
                        ServiceDirectory.INSTANCE.analyticsManager.property("logged_in", "FALSE")
                    }
                }
            }.launchIn(viewModelScope)
    }

    sealed class DeleteAccountEvent {
        object Loading : DeleteAccountEvent()
        object Success : DeleteAccountEvent()
        class Error(val errorMessage: String, val errorCode: Int) : DeleteAccountEvent()
    }
}
