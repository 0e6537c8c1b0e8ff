/*
 * Backs the connected-apps screen by exposing three observable streams (the connected-apps page,
 * the parent password prompt and the minor check) and filling them from the system configuration,
 * the stored account and handler flows. Each public action either writes a state directly or
 * collects a handler flow whose upstream work runs on the IO dispatcher while the state writes
 * happen in viewModelScope. Callers observe the LiveData getters, then trigger
 * updateConnectedApps, checkIfUserIsMinor, parentForgotPassword or validateParentPassword; each
 * flow-based call starts a new collection tied to the ViewModel's lifetime.
 */
package com.renlalio.trident.app.ui.connectedapps.viewModel

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.core.appConfig.SystemConfiguration
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.connectedapps.data.PasswordValidationHandler
import com.renlalio.trident.app.ui.libreview.data.LibreAccount
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.MinorAccountHandler
import com.renlalio.trident.app.ui.libreview.data.PasswordRecoverHandler
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import startup.StartUpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ConnectedAppsViewModel : ViewModel() {
    private val serviceDirectory = ServiceDirectory.INSTANCE
    private val libreAccountManager = LibreAccountManager
    private val passwordValidationHandler = PasswordValidationHandler(serviceDirectory)
    private val passwordRecoverHandler = PasswordRecoverHandler(serviceDirectory)
    private val connectedAppsUiLiveEvent = LiveEvent<ConnectedAppsUiState>()
    private val parentPasswordUiLiveEvent = LiveEvent<ParentPasswordUiState>()
    private val isMinorUiLiveEvent = LiveEvent<MinorUiState>()
    /**
     * Created on first use, so the handler is built only when checkIfUserIsMinor is first called.
     */
    private val minorAccountHandler by lazy { MinorAccountHandler(serviceDirectory) }

    private fun postShareUrl(configuration: SystemConfiguration) {
        val headers = NumeraApiUtil.getNumeraApiHeaders()
        // Headers are read first either way; when the configuration has no share URL the let
        // yields null, so null is posted instead of a ShareLink.
        connectedAppsUiLiveEvent.value = configuration.newYuShareUrl?.let { url ->
            ConnectedAppsUiState.ShareLink(url, headers)
        }
    }

    private fun loadConnectedApps() {
        // A null configuration takes the Error branch instead of posting a link.
        val systemConfiguration = StartUpManager.getSystemConfiguration()
        if (systemConfiguration != null) {
            postShareUrl(systemConfiguration)
        } else {
            connectedAppsUiLiveEvent.value =
                ConnectedAppsUiState.Error("Error Loading Page: Empty Labeling data")
        }
    }

    fun checkIfUserIsMinor(dateOfBirth: String) {
        // flowOn moves only the handler's upstream work to IO; onEach runs in viewModelScope on
        // the main dispatcher, so every state write happens there. Each call launches another
        // collector, so repeated calls can overlap.
        minorAccountHandler.checkIfMinor(dateOfBirth)
            .flowOn(Dispatchers.IO)
            .onEach { minorCheckState ->
                when (minorCheckState) {
                    MinorAccountHandler.MinorCheckState.Loading -> {
                        isMinorUiLiveEvent.value = MinorUiState.Loading
                    }

                    is MinorAccountHandler.MinorCheckState.Error -> {
                        isMinorUiLiveEvent.value = MinorUiState.Error(minorCheckState.errorMessage)
                    }

                    is MinorAccountHandler.MinorCheckState.Success -> {
                        isMinorUiLiveEvent.value = MinorUiState.Minor(minorCheckState.isMinor)
                    }
                }
            }.launchIn(viewModelScope)
    }

    /**
     * Example: updateConnectedApps(true) posts Hidden without reading configuration, while false
     * reloads it and posts a ShareLink, null or an Error.
     */
    fun updateConnectedApps(hidden: Boolean) {
        if (hidden) {
            connectedAppsUiLiveEvent.value = ConnectedAppsUiState.Hidden
        } else {
            loadConnectedApps()
        }
    }

    fun getLibreAccount(): LibreAccount? = libreAccountManager.getLibreAccount()

    fun getConnectedAppsUiLiveEvent(): LiveData<ConnectedAppsUiState> = connectedAppsUiLiveEvent

    fun getIsMinorUiLiveData(): LiveData<MinorUiState> = isMinorUiLiveEvent

    fun getParentPasswordUiLiveData(): LiveData<ParentPasswordUiState> = parentPasswordUiLiveEvent

    fun parentForgotPassword(recoverEmail: String) {
        // Loading, error and success results all go to the parent password stream, which
        // validateParentPassword writes to as well.
        passwordRecoverHandler.reset(recoverEmail)
            .flowOn(Dispatchers.IO)
            .onEach { resetState ->
                when (resetState) {
                    PasswordRecoverHandler.ResetState.Loading -> {
                        parentPasswordUiLiveEvent.value = ParentPasswordUiState.Loading
                    }

                    is PasswordRecoverHandler.ResetState.Error -> {
                        parentPasswordUiLiveEvent.value =
                            ParentPasswordUiState.Error(resetState.errorMessage)
                        // Besides the UI error, each reset failure logs an app_error analytics
                        // event with a fixed reason string, whatever errorMessage holds.
                        ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error",
                            Bundle().apply {
                                this.putString("app_error_reason", "ns_invalid_user_name")
                            })
                    }

                    is PasswordRecoverHandler.ResetState.Success -> {
                        parentPasswordUiLiveEvent.value =
                            ParentPasswordUiState.Error(resetState.message)
                    }
                }
            }.launchIn(viewModelScope)
    }

    fun validateParentPassword(password: String) {
        flow {
            // The form is built inside the flow, so the account lookup runs under flowOn on IO; it
            // needs a stored account with a loginName, since the !! throws otherwise.
            val form = CredentialForm(
                username = libreAccountManager.getLibreAccount()?.loginName!!,
                password = password,
                isForcedLogin = false,
                isRequiredSensorScan = true
            )
            // Only one form is emitted, so flatMapMerge just continues into the single validation
            // flow for it.
            emit(form)
        }.flatMapMerge { form ->
            passwordValidationHandler.validate(form)
        }.flowOn(Dispatchers.IO)
            .onEach { validationState ->
                when (validationState) {
                    PasswordValidationHandler.ValidationState.ValidatingState -> {
                        // While validation runs, the prompt is set to Hidden rather than Loading.
                        parentPasswordUiLiveEvent.value = ParentPasswordUiState.Hidden
                    }
                    is PasswordValidationHandler.ValidationState.ErrorState -> {
                        parentPasswordUiLiveEvent.value =
                            ParentPasswordUiState.Error(validationState.errorMessage)
                    }
                    is PasswordValidationHandler.ValidationState.SuccessState -> {
                        parentPasswordUiLiveEvent.value = ParentPasswordUiState.Success
                    }
                }
            }.launchIn(viewModelScope)
    }

    /**
     * States for the connected-apps page; ShareLink carries the URL together with the API headers
     * read when it was built.
     */
    sealed class ConnectedAppsUiState {
        object Loading : ConnectedAppsUiState()
        object Hidden : ConnectedAppsUiState()
        class ShareLink(val url: String, val headers: Map<String, String>) : ConnectedAppsUiState()
        class Error(val errorMsg: String) : ConnectedAppsUiState()
    }

    /**
     * States for the parent password prompt, shared by the reset and validation paths.
     */
    sealed class ParentPasswordUiState {
        object Idle : ParentPasswordUiState()
        object Loading : ParentPasswordUiState()
        object Success : ParentPasswordUiState()
        object Hidden : ParentPasswordUiState()
        class Error(val msg: String) : ParentPasswordUiState()
    }

    /**
     * Result of the minor check; Minor carries the handler's isMinor verdict, true or false.
     */
    sealed class MinorUiState {
        class Minor(val isMinor: Boolean) : MinorUiState()
        object Loading : MinorUiState()
        class Error(val errorMessage: String) : MinorUiState()
    }
}
