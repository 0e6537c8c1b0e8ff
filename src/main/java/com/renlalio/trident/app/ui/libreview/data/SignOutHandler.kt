/*
 * Signs the current account out through the Numera web API as a cold Flow that emits a loading
 * state and then one signed-out or error result. The request uses the profile parameter type. It
 * is filled from the startup configuration and from the token of the account held by
 * LibreAccountManager2.
 */
package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.repository.ServerBaseRepository
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.util.AppPreferences
import startup.StartUpManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SignOutHandler(
    private val serviceDirectory: ServiceDirectory
) {
    private val startupManager = StartUpManager
    private val libreAccountManager = LibreAccountManager

    fun signOut(): Flow<SignOutResult> = flow {
        val config = startupManager.getSystemConfiguration()
        val domain = config?.newYuDomain
        val gateway = config?.newYuGateway
        // A null token or configuration is passed on as null rather than stopping the flow.
        val userToken = libreAccountManager.getAccount()?.userToken
        val parameters = NumeraWebApi.GetProfileParameters()
        parameters.domain = domain
        parameters.gatewayType = gateway
        parameters.userToken = userToken
        val headers = NumeraApiUtil.getNumeraApiHeaders()
        emit(SignOutResult.LoadingResult)
        var response: NumeraWebApi.NumeraResponse<*>
        try {
            response = serviceDirectory.numeraWebApi().signOut(
                headers, parameters
            )
        } catch (e: Throwable) {
            // A call that throws skips the server-status update below.
            emit(SignOutResult.ErrorResult(AppPreferences.getErrorMessage(e) ?: "SignOut Unknown Error", -1))
            return@flow
        }
        // The status is set to 0 for any returned response, whatever that response's own status
        // is.
        ServerBaseRepository.setServerStatus(0)
        response.apply {
            if (!isSuccessful) {
                emit(SignOutResult.ErrorResult(NumeraApiUtil.getErrorMessage(response), status))
            } else if (isSuccessful) {
                // The analytics identity is replaced only once the response reports success.
                ServiceDirectory.INSTANCE.analyticsManager.identify("na")
                emit(SignOutResult.SignedOutResult)
            }
        }

    }

    sealed class SignOutResult {
        object LoadingResult : SignOutResult()
        object SignedOutResult : SignOutResult()
        class ErrorResult(val errorMessage: String, val errorCode: Int) : SignOutResult()
    }
}
