/*
 * Drives an account profile screen: it loads the profile, checks from a date of birth whether the
 * user is a minor, re-authenticates with credentials and submits profile changes. Each public
 * method asks a handler for a Flow and turns every emitted result into a ProfileState or an
 * AuthenticateState, which it posts to one of two LiveEvent streams. Profile loading, the minor
 * check and the update all share profileLiveEvent, so an observer gets Loading and Error from any
 * of them on the same stream. Authentication results go only to authenticateLiveEvent. Collections
 * are launched in viewModelScope and stop when the ViewModel is cleared.
 */
package com.renlalio.trident.app.ui.settings.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.libreview.data.AuthenticateUpdateProfileHandler.AuthResult
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager2
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.ui.libreview.data.MinorAccountHandler
import com.renlalio.trident.app.ui.libreview.data.MinorAccountHandler.MinorCheckState
import com.renlalio.trident.app.ui.libreview.data.ProfileFetchingHandler
import com.renlalio.trident.app.ui.libreview.data.ProfileFetchingHandler.ProfileResult
import com.renlalio.trident.app.ui.libreview.data.AccountProfileInfo
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import com.renlalio.trident.app.ui.libreview.data.form.ProfileUpdateForm
import com.renlalio.trident.app.ui.settings.data.ProfileUpdateHandler
import com.renlalio.trident.app.util.ErrorMessageUtil
import com.freestylelibre3.app.es.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class AccountProfileUpdateViewModel : ViewModel() {

    private val serviceDirectory = ServiceDirectory.INSTANCE
    /**
     * The handlers are built on first use, so a method that is never called never creates its
     * handler. authenticateHandler is taken from Bootstrapper at that first use, not when the
     * ViewModel is made.
     */
    private val authenticateHandler by lazy { Bootstrapper.authenticateHandler }
    private val profileFetchingHandler by lazy { ProfileFetchingHandler(serviceDirectory) }
    private val profileUpdateHandler by lazy { ProfileUpdateHandler(serviceDirectory = serviceDirectory) }
    private val minorAccountHandler by lazy { MinorAccountHandler(serviceDirectory = serviceDirectory) }

    private val _profileLiveEvent = LiveEvent<ProfileState>()
    private val _authenticateLiveEvent = LiveEvent<AuthenticateState>()

    val profileLiveEvent : LiveData<ProfileState> = _profileLiveEvent
    val authenticateLiveEvent: LiveData<AuthenticateState> = _authenticateLiveEvent

    /**
     * Read from LibreSessionStore on every access rather than stored, so it gives the session
     * token current at the moment of reading.
     */
    val sessionToken: String
        get() {
            return LibreSessionStore.sessionToken()
        }

    fun checkIfUserIsMinor(dateOfBirth: String) {
        // flowOn moves only the upstream handler work to IO, while onEach runs in viewModelScope
        // on the main thread, where LiveData.value may be set. The given dateOfBirth is passed
        // back in MinorCheckResult so the observer knows which date the answer belongs to.
        minorAccountHandler.checkIfMinor(dateOfBirth)
            .flowOn(Dispatchers.IO)
            .onEach { checkMinorState ->
                when (checkMinorState) {
                    MinorCheckState.Loading -> _profileLiveEvent.value = ProfileState.Loading
                    is MinorCheckState.Error -> _profileLiveEvent.value =
                        ProfileState.Error(checkMinorState.errorMessage, checkMinorState.errorCode)
                    is MinorCheckState.Success -> _profileLiveEvent.value =
                        ProfileState.MinorCheckResult(checkMinorState.isMinor, dateOfBirth)
                }
            }.launchIn(viewModelScope)
    }

    fun fragmentStart() {
        // Each call starts a new collection, so calling it again while an earlier fetch is still
        // running lets both post to profileLiveEvent.
        profileFetchingHandler.getProfile().flowOn(Dispatchers.IO).onEach { profileFetchResult ->
            when(profileFetchResult) {
                ProfileResult.LoadingResult -> _profileLiveEvent.value = ProfileState.Loading
                is ProfileResult.ErrorResult -> _profileLiveEvent.value = ProfileState.Error(profileFetchResult.errorMessage, profileFetchResult.errorCode)
                is ProfileResult.SuccessResult -> _profileLiveEvent.value = ProfileState.Loaded(profileFetchResult.profileInfo)
            }
        }.launchIn(viewModelScope)
    }

    fun startAuthenticate(credentialForm: CredentialForm) {
        // Unlike the other methods there is no flowOn here, so the authenticate flow runs on the
        // viewModelScope dispatcher. The catch sits before onEach, so it handles only exceptions
        // thrown upstream; after posting Error the flow ends.
        authenticateHandler
            .authenticate(credentialForm, NumeraWebApi.NetworkAPICall.AUTHENTICATE_UPDATE_PROFILE)
            .catch { cause ->
                val message = ErrorMessageUtil.errorMessageOf(cause)
                    ?: "Profile Update Authentication Unknown Error"
                // The message falls back to fixed text when ErrorMessageUtil yields null for the
                // cause.
                _authenticateLiveEvent.value =
                    AuthenticateState.Error(message)
            }
            .onEach { authResult ->
                when (authResult) {
                    AuthResult.LoadingResult -> {
                        _authenticateLiveEvent.value = AuthenticateState.Idle
                    }
                    AuthResult.InvalidDeviceResult -> {
                        _authenticateLiveEvent.value = AuthenticateState.Loading
                    }
                    is AuthResult.ErrorResult -> {
                        _authenticateLiveEvent.value =
                            AuthenticateState.Error(authResult.getErrorMessage())
                    }
                    AuthResult.SuccessResult -> {
                        // The account manager is told of the login before Success is posted, so an
                        // observer reacting to Success finds it already updated.
                        LibreAccountManager2.onAuthenticated()
                        _authenticateLiveEvent.value = AuthenticateState.Success
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    fun updateProfileStep(profileUpdateForm: ProfileUpdateForm) {
        profileUpdateHandler.updateProfileStep(profileUpdateForm)
            .flowOn(Dispatchers.IO)
            .onEach { profileUpdateResult ->
                when(profileUpdateResult) {
                    ProfileUpdateHandler.UpdateResult.Loading -> {
                        _profileLiveEvent.value = ProfileState.Loading
                    }
                    is ProfileUpdateHandler.UpdateResult.Error -> {
                        // For this status the handler's own message is replaced by a localized
                        // string from the app resources. Every other status passes the handler's
                        // message through, and the status code is kept in both cases.
                        if (profileUpdateResult.statusCode == 16) { // password was incorrect
                            val message = serviceDirectory.application.getString(R.string.invalidProfileUpdatePassword)
                            _profileLiveEvent.value = ProfileState.Error(message, profileUpdateResult.statusCode)
                        } else {
                            _profileLiveEvent.value = ProfileState.Error(profileUpdateResult.errorMessage, profileUpdateResult.statusCode)
                        }
                    }
                    ProfileUpdateHandler.UpdateResult.Success -> {
                        // Updated is a class rather than an object, so each success posts a new
                        // instance.
                        _profileLiveEvent.value = ProfileState.Updated()
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    sealed class ProfileState {
        object Loading : ProfileState()
        class Error(val errorMessage: String, val errorCode: Int) : ProfileState()
        class Loaded(val accountProfileInfo: AccountProfileInfo) : ProfileState()
        class Updated : ProfileState()
        class MinorCheckResult(val isMinor: Boolean, val dob: String) : ProfileState()
    }

    sealed class AuthenticateState {
        object Idle : AuthenticateState()
        class Error(val errorMessage: String) : AuthenticateState()
        object Loading : AuthenticateState()
        object Success : AuthenticateState()
    }
}
