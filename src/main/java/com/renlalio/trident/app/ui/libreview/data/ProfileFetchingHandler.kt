/*
 * Fetches the account profile from the Numera web API as a cold Flow that emits a loading state
 * and then exactly one success or error. Domain and gateway come from the startup configuration
 * and the token comes from the session store. Each collection repeats the whole request.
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

class ProfileFetchingHandler(
    private val serviceDirectory: ServiceDirectory
) {
    private val startupManager = StartUpManager

    /**
     * Nothing runs until the flow is collected. A call that throws ends the flow early, so no
     * server status is recorded for it.
     */
    fun getProfile(): Flow<ProfileResult> = flow {
        emit(ProfileResult.LoadingResult)
        val config = startupManager.getSystemConfiguration()
        val domain = config?.newYuDomain
        val gateway = config?.newYuGateway
        val userToken = LibreSessionStore.getUserToken()
        val parameters = NumeraWebApi.GetProfileParameters()
        parameters.domain = domain
        parameters.gatewayType = gateway
        parameters.userToken = userToken
        val headers = NumeraApiUtil.getNumeraApiHeaders()
        var response: NumeraWebApi.NumeraResponse<NumeraWebApi.ProfileFetchResult2>
        try {
            response = serviceDirectory.numeraWebApi().getProfile2(
                headers, parameters
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            // Thrown failures report code -1, while server-side failures below carry the response
            // status.
            emit(ProfileResult.ErrorResult(AppPreferences.getErrorMessage(e) ?: "GetProfile Unknown Error", -1))
            return@flow
        }
        ServerBaseRepository.setServerStatus(response.status)
        // A response without a result counts as an error even when a status arrives; otherwise the
        // result is mapped into the app's profile model.
        response.result.let {
            if (it == null) {
                emit(ProfileResult.ErrorResult(NumeraApiUtil.getErrorMessage(response), response.status))
            } else {
                emit(ProfileResult.SuccessResult(LibreAccountMapper.createProfile(it)))
            }
        }
    }

    sealed class ProfileResult {
        object LoadingResult : ProfileResult()
        class SuccessResult(val profileInfo: AccountProfileInfo) : ProfileResult()
        class ErrorResult(val errorMessage: String, val errorCode: Int) : ProfileResult()
    }
}
