/*
 * Sends a consent update for the current account to the Numera web API as a cold Flow that emits a
 * loading state and then one success or error. The consent value is read from
 * LibreAccountManager2: the hipaa value for that type and the other value for every other type. It
 * is sent with the type string, the configuration domain and gateway, and the account token.
 */
package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.util.AppPreferences
import startup.StartUpManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class UpdateConsentHandler(
    private val serviceDirectory: ServiceDirectory
) {
    private val startupManager = StartUpManager
    private val libreAccountManager = LibreAccountManager2

    fun consent(consentType: String): Flow<ConsentResult> = flow {
        val config = startupManager.getSystemConfiguration()
        val domain = config?.newYuDomain
        val gateway = config?.newYuGateway
        val userToken = libreAccountManager.getAccount()?.userToken
        // The match is exact and case-sensitive, so "HIPAA" would take otherConsent().
        val consent = if(consentType == "hipaa") libreAccountManager.hipaaConsent() else libreAccountManager.otherConsent()
        val parameters = NumeraWebApi.GetConsentParameters()
        parameters.domain = domain
        parameters.gatewayType = gateway
        parameters.userToken = userToken
        parameters.consent = consent
        parameters.type = consentType
        val headers = NumeraApiUtil.getNumeraApiHeaders()
        emit(ConsentResult.LoadingResult)
        var response: NumeraWebApi.NumeraResponse<*>
        try {
            response = serviceDirectory.numeraWebApi().updateConsent(
                headers, parameters
            )
        } catch (e: Throwable) {
            // Error results here carry only a message, unlike the profile and sign-out errors,
            // which also carry a code.
            emit(ConsentResult.ErrorResult(AppPreferences.getErrorMessage(e) ?: "UpdateConsent Unknown Error"))
            return@flow
        }
        response.apply {
            if (!isSuccessful) {
                emit(ConsentResult.ErrorResult(NumeraApiUtil.getErrorMessage(response)))
            } else if (isSuccessful) {
                onConsentChanged()
                // Success carries the response status as its value; this handler records no server
                // status.
                emit(ConsentResult.SuccessResult(status))
            }
        }

    }

    private fun onConsentChanged() {

    }

    sealed class ConsentResult {
        object LoadingResult : ConsentResult()
        class SuccessResult(val consentSuccess: Int) : ConsentResult()
        class ErrorResult(val errorMessage: String) : ConsentResult()
    }
}
