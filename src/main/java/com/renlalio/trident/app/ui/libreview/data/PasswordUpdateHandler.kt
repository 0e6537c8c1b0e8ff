/*
 * Changes the signed-in user's password in two server calls and reports progress as a cold Flow of
 * UpdateState. updatePassword first re-authenticates with the stored login name and the form's
 * current password through requestAuthentication. On success, handleAuthResult writes the fresh
 * account and token into the shared account manager and session store, and requestPasswordChange
 * then reads them back to send the new password. On each path that returns normally, collectors
 * see Loading and then exactly one Failure or Completed. Nothing runs until the flow is collected,
 * and each collection repeats both requests.
 */
package com.renlalio.trident.app.ui.libreview.data

import android.content.SharedPreferences
import android.os.Bundle
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.repository.ServerBaseRepository
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import com.renlalio.trident.app.ui.libreview.data.form.PasswordUpdateForm
import com.renlalio.trident.app.util.AppPreferences
import app.glucose2.ErrorCategory
import events.AppErrorEvent
import startup.StartUpManager as StartupManager
import com.freestylelibre3.app.es.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PasswordUpdateHandler(
    private val serviceDirectory: ServiceDirectory,
) {

    /**
     * Construction requires the directory's application to be a TridentMainApplication, or this
     * cast throws; it is used only to read string resources.
     */
    private val application: TridentMainApplication = serviceDirectory.application as TridentMainApplication
    /**
     * Shared account state: supplies the login name and token, and handleAuthResult overwrites it
     * after authentication.
     */
    private val libreAccountManager = LibreAccountManager2
    private val startupManager = StartupManager
    private val prefs: SharedPreferences = Bootstrapper.getSharedPreferences()

    sealed class UpdateState {
        object UpdateStateLoading : UpdateState()
        object UpdateStateSuccess : UpdateState()
        // errorCode is -1 when a request threw, and otherwise the server's status value.
        class UpdateStateFailure(val errorMessage: String, val errorCode: Int) : UpdateState()
        object UpdateStateCompleted : UpdateState()
    }

    fun updatePassword(passwordUpdateForm: PasswordUpdateForm): Flow<UpdateState> = flow {
        // 표시 상태 업데이트
        emit(UpdateState.UpdateStateLoading)

        // 1) 인증 요청
        val authResult = runCatching {
            // A missing account makes the !! throw inside runCatching, so it is reported as a
            // Failure with code -1 rather than escaping the flow.
            val userName = libreAccountManager.currentAccount()?.loginName!!
            val password = passwordUpdateForm.currentPassword
            val credential = CredentialForm(userName, password, false, false)
            requestAuthentication(credential)
        }.onFailure { ex ->
            val msg = AppPreferences.getErrorMessage(ex) ?: "Auth Unknown Error"
            emit(UpdateState.UpdateStateFailure(msg, -1))
            // onFailure is inline, so this return leaves the whole flow builder, and the emit
            // above runs in the flow's own context.
            return@flow
        }

        // Cannot throw here, because the failure case has already returned.
        val authResponse = authResult.getOrThrow()

        // A wrong-device reason or status 20 raises app error 1450 and logs an analytics event,
        // but it does not stop the flow; the result checks below still decide the outcome.
        if (authResponse.reason == "wrongDeviceForUser"
            || authResponse.status == 20
        ) {
            showErrorEvent(1450)
            val bundle = Bundle().apply { putString("app_error_reason", "ns_invalid_device") }
            ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", bundle)
        }
        // The server status is recorded whatever the authentication outcome.
        ServerBaseRepository.setServerStatus(authResponse.status)
        ServerBaseRepository.setServerStatus(authResponse.status)

        val authInfo = authResponse.result
        // The checks run in order: no result at all, then a result without a token; only a result
        // with a token counts as success.
        val authFailureState: UpdateState? = when {
            authInfo == null -> {
                when (authResponse.status) {
                    // For example, status 10 with no result yields the localized
                    // invalidProfileUpdatePassword text with errorCode 10.
                    10 -> {
                        // A single clock reading is shared by both analytics bundles, so their
                        // timestamps match.
                        val now = AppClock.getCurrentTime().time
                        val analyticsBundle = Bundle().apply {
                            putString("type", AnalyticsKeys.AuthFailureType.LVAuthFailure.key)
                            putLong("timestamp", now)
                        }
                        ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException(
                            AnalyticsKeys.AuthFailureType.FSLLAuthFailure.key,
                            analyticsBundle
                        )

                        val appErrorBundle = Bundle().apply {
                            putLong("timestamp", now)
                            putString("app_error_reason", "ns_invalid_user")
                        }
                        ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", appErrorBundle)

                        val officialErrorMessage = application.resources.getString(R.string.invalidProfileUpdatePassword)

                        UpdateState.UpdateStateFailure(officialErrorMessage, authResponse.status)
                    }

                    else -> {
                        val msg = NumeraApiUtil.getErrorMessage(authResponse)
                        UpdateState.UpdateStateFailure(msg, authResponse.status)
                    }
                }
            }

            authInfo.userToken == null -> {
                UpdateState.UpdateStateFailure("Unexpected userToken = null", authResponse.status)
            }

            else -> {
                // This must run before requestPasswordChange, which reads the token and user name
                // back from the account manager.
                handleAuthResult(authInfo)
                UpdateState.UpdateStateSuccess
            }
        }

        // A Success value is not emitted; it only lets the flow continue to the password change.
        if (authFailureState is UpdateState.UpdateStateFailure) {
            emit(authFailureState)
            return@flow
        }

        // 2) 비밀번호 변경
        val pwResult = runCatching { requestPasswordChange(passwordUpdateForm) }
        pwResult.onFailure {
            val msg = AppPreferences.getErrorMessage(it) ?: "Password Change Unknown Error"
            emit(UpdateState.UpdateStateFailure(msg, -1))
            return@flow
        }
        val pwResponse = pwResult.getOrThrow()

        // Completed is emitted only when the change call itself reports success.
        if (pwResponse.isSuccessful) {
            emit(UpdateState.UpdateStateCompleted)
        } else {
            val msg = NumeraApiUtil.getErrorMessage(pwResponse)
            emit(UpdateState.UpdateStateFailure(msg, pwResponse.status))
        }
    }

    /**
     * A null system configuration leaves domain and gateway null in the request. setDevice comes
     * from isForcedLogin, which updatePassword always passes as false.
     */
    private suspend fun requestAuthentication(credentialForm: CredentialForm): NumeraWebApi.NumeraResponse<NumeraWebApi.AuthenticationResult> {
        val config = startupManager.getSystemConfiguration()
        val domain = config?.newYuDomain
        val gateway = config?.newYuGateway
        val appCultureCode = application.getString(R.string.appLocale)

        val params = NumeraWebApi.AuthenticateParameters().apply {
            this.domain = domain
            gatewayType = gateway
            userName = credentialForm.username
            password = credentialForm.password
            setDevice = credentialForm.isForcedLogin
            applicationId = AppPreferences.getApplicationId()
            this.appCultureCode = appCultureCode
        }

        return serviceDirectory.numeraWebApi().authenticateUser(
            NumeraApiUtil.getNumeraApiHeaders(), params
        )
    }

    /**
     * Maps the server result to account info and stores it. It re-applies the receiver id from the
     * manager's current state, saves the token to the session store and sets the sensor-transition
     * flag asynchronously with apply().
     */
    private fun handleAuthResult(authResult: NumeraWebApi.AuthenticationResult) {
        val accountInfo = LibreAccountMapper.createAccountInfo(authResult, "authenticateUser")
        libreAccountManager.updateAccount(accountInfo)
        val receiverIdState = libreAccountManager.getReceiverIdState()
        StringBuilder().append("processAuthResult call setReceiverID ").append(receiverIdState)
        libreAccountManager.setReceiverId(libreAccountManager.getReceiverIdState())
        LibreSessionStore.saveUserToken(accountInfo.userToken)
        prefs.edit().putBoolean("SENSOR_TRANSITION_SHOWN_STATE", true).apply()
    }

    /**
     * Sends only the new password together with the stored token and user name; the current
     * password is checked by the preceding authentication step.
     */
    private suspend fun requestPasswordChange(passwordUpdateForm: PasswordUpdateForm): NumeraWebApi.NumeraResponse<NumeraWebApi.ChangePasswordResult> {
        val config = startupManager.getSystemConfiguration()
        val domain = config?.newYuDomain
        val gateway = config?.newYuGateway
        val appCultureCode = application.getString(R.string.appLocale)
        // Relies on handleAuthResult having stored an account; a null account throws inside
        // updatePassword's runCatching.
        val accountInfo = libreAccountManager.currentAccount()!!

        val params = NumeraWebApi.ChangePasswordParameters().apply {
            this.domain = domain
            gatewayType = gateway
            userToken = accountInfo.userToken
            userName = accountInfo.userName
            password = passwordUpdateForm.newPassword
        }

        return serviceDirectory.numeraWebApi().changePassword(
            NumeraApiUtil.getNumeraApiHeaders(),
            params
        )
    }

    /**
     * The numeric code is sent both as the event's string identifier and as its integer code,
     * under the AppException category.
     */
    private fun showErrorEvent(appError: Int) {
        val event = AppErrorEvent(
            appError.toString(),
            appError,
            ErrorCategory.AppException.code,
            true
        )
        EventBus.getInstance().sendEvent(event)
    }
}
