/*
 * Checks a username and password against the Numera web API and reports progress as a cold flow of
 * validation states. Each collection of validate first emits ValidatingState, then builds
 * authentication parameters from the startup system configuration, the app locale string and the
 * stored application id, and calls authenticateUser. A result carrying a user token is handed to
 * publishAuthResult, which updates the Libre account manager before SuccessState is emitted. Every
 * other outcome emits one ErrorState.
 */
package com.renlalio.trident.app.ui.connectedapps.data

import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreAccountMapper
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import com.renlalio.trident.app.util.AppPreferences
import com.freestylelibre3.app.es.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import startup.StartUpManager

class PasswordValidationHandler (val serviceDirectory: ServiceDirectory) {

    private val startupManager = StartUpManager
    private val application = serviceDirectory.application

    /**
     * A collector sees ValidatingState first and then at most one SuccessState or ErrorState.
     */
    sealed class ValidationState {
        object ValidatingState : ValidationState()
        object SuccessState : ValidationState()
        class ErrorState(val errorMessage: String) : ValidationState()
    }

    /**
     * Called only after validate has checked that userToken is non-null, so the account manager
     * never receives a tokenless result from here.
     */
    private fun publishAuthResult(authResult: NumeraWebApi.AuthenticationResult) {
        val account = LibreAccountMapper.createAccountInfo(authResult, "authenticateUser")
        Bootstrapper.getLibreAccountManager().updateAccount(account)
    }

    fun validate(credentialForm: CredentialForm): Flow<ValidationState> = flow{
        emit(ValidationState.ValidatingState)
        val appConfig = startupManager.getSystemConfiguration()
        // appConfig is nullable, so domain and gateway stay null when no system configuration is
        // available, and the request is still sent.
        val numeraDomain = appConfig?.newYuDomain
        val gatewayType = appConfig?.newYuGateway
        val appCultureCode = application.getString(R.string.appLocale)
        val applicationId = AppPreferences.getApplicationId()

        val params = NumeraWebApi.AuthenticateParameters()
        params.domain = numeraDomain
        params.gatewayType = gatewayType
        params.userName = credentialForm.username
        params.password = credentialForm.password
        params.applicationId = applicationId
        params.setDevice = false
        params.appCultureCode = appCultureCode

        val headers: Map<String, String> = NumeraApiUtil.getNumeraApiHeaders()

        // runCatching turns any exception from authenticateUser into a failed Result, so the flow
        // emits an ErrorState instead of throwing to its collector.
        val authResult = runCatching {
            serviceDirectory.numeraWebApi().authenticateUser(headers, params)
        }.onFailure {
            it.printStackTrace()
        }

        when {
            authResult.isSuccess -> {
                // Handle success
                val numeraResponse = authResult.getOrThrow()
                val authenticationResult = numeraResponse.result
                // A response without a result gets its message from NumeraApiUtil, while a result
                // lacking a token gets a fixed message.
                if (authenticationResult == null) {
                    emit(ValidationState.ErrorState(NumeraApiUtil.getErrorMessage(numeraResponse)))
                } else if (authenticationResult.userToken == null) {
                    emit(ValidationState.ErrorState("Unexpected userToken = null"))
                } else {
                    publishAuthResult(authenticationResult)
                    emit(ValidationState.SuccessState)
                }
            }

            else -> {
                // Handle failure
                val errorMessage = AppPreferences.getErrorMessage(authResult.exceptionOrNull())
                // Falls back to a fixed text when AppPreferences yields no message for the
                // exception.
                emit(ValidationState.ErrorState(errorMessage ?: "Authorization Unknown Error"))
            }
        }
    }

}
