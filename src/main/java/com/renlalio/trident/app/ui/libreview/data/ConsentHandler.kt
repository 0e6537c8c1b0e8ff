package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.util.AppPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import startup.StartUpManager

/**
 * Sends a consent of the signed-in account to the account server as a cold Flow: a loading state,
 * then one success (the server's status) or error result.
 */
class ConsentHandler(
    private val serviceDirectory: ServiceDirectory
) {
    fun updateConsent(consentType: String): Flow<ConsentResult> = flow {
        emit(ConsentResult.Loading)
        val config = StartUpManager.getSystemConfiguration()
        val parameters = NumeraWebApi.ConsentParameters()
        parameters.domain = config?.newYuDomain
        parameters.gatewayType = config?.newYuGateway
        parameters.userToken = LibreAccountManager.getAccount()?.userToken
        parameters.consentType = consentType
        val response = try {
            serviceDirectory.numeraWebApi().updateConsent(NumeraApiUtil.getNumeraApiHeaders(), parameters)
        } catch (e: Throwable) {
            emit(ConsentResult.Error(AppPreferences.getErrorMessage(e) ?: "Consent Unknown Error"))
            return@flow
        }
        if (response.isSuccessful) {
            emit(ConsentResult.Success(response.status))
        } else {
            emit(ConsentResult.Error(NumeraApiUtil.getErrorMessage(response)))
        }
    }

    sealed class ConsentResult {
        object Loading : ConsentResult()
        class Success(val consentSuccess: Int) : ConsentResult()
        class Error(val errorMessage: String) : ConsentResult()
    }
}
