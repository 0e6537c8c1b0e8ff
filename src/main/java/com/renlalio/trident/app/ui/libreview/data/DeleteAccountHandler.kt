/*
 * Deletes the signed-in user's account through the Numera web API as a cold flow that emits
 * Loading first, then one Success or Error. It reads the domain and gateway from the startup
 * system configuration and the token from the current account. Any of these may be null, and they
 * are passed on unchanged. If the request throws, the flow ends with error code -1 and no server
 * status is recorded. Otherwise status 10 logs two analytics events before its error, and the
 * response status is recorded after the result is emitted. Nothing runs until the flow is
 * collected.
 */
package com.renlalio.trident.app.ui.libreview.data

import android.os.Bundle
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.repository.ServerBaseRepository
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.util.AppPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DeleteAccountHandler(val serviceDirectory: ServiceDirectory) {
    private val startUpManager = Bootstrapper.startUpManager
    private val libreAccountManager = Bootstrapper.libreAccountManager

    fun deleteAccount(userPassword: String): Flow<DeleteAccountResult> = flow {

        emit(DeleteAccountResult.Loading)

        val systemConfiguration = startUpManager.getSystemConfiguration()

        val domain = systemConfiguration?.newYuDomain
        val gateway = systemConfiguration?.newYuGateway

        val userToken = libreAccountManager.currentAccount()?.userToken

        val params = NumeraWebApi.DeleteAccountParameters().apply {
            this.domain = domain
            gatewayType = gateway
            this.userToken = userToken
            password = userPassword
        }

        val headers = NumeraApiUtil.getNumeraApiHeaders()

        // Only the request sits inside the try, so exceptions from later emits or analytics calls
        // are not turned into an Error result.
        val response = try {
            serviceDirectory.numeraWebApi().deletePatientAccount(headers, params)
        } catch (throwable: Throwable) {
            // Falls back to a fixed message when no readable message can be drawn from the
            // throwable.
            val cleanMessage = AppPreferences.getErrorMessage(throwable)
                ?: "Account Deletion Unknown Error"
            emit(DeleteAccountResult.Error(cleanMessage, -1))
            // Ends the flow block here, so setServerStatus below is skipped when no response
            // arrived.
            return@flow
        }

        // Status 10 is reported as an authentication failure
        if (response.status == 10) {
            // One timestamp is shared by both events so they carry the same time.
            val currentTime = AppClock.getCurrentTime()
            val params = Bundle()
            params.putString("type", AnalyticsKeys.AuthFailureType.LVAuthFailure.key)
            params.putLong("timestamp", currentTime.time)
            ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException(
                AnalyticsKeys.AuthFailureType.FSLLAuthFailure.key, params
            )

            val errorParams = Bundle()
            errorParams.putLong("timestamp", currentTime.time)
            errorParams.putString("app_error_reason", "ns_invalid_user")
            ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException(
                "app_error", errorParams
            )
            // Status 10 is checked before isSuccessful, so it always yields an Error and both
            // analytics events, whatever isSuccessful says.
            emit(DeleteAccountResult.Error(NumeraApiUtil.getDeleteAccountErrorMessage(response), response.status))

        } else if (!response.isSuccessful) {
            emit(DeleteAccountResult.Error(NumeraApiUtil.getDeleteAccountErrorMessage(response), response.status))

        } else {
            emit(DeleteAccountResult.Success)
        }

        // Runs for every response that arrived, after its result was emitted.
        ServerBaseRepository.setServerStatus(response.status)
    }

    /**
     * Error carries -1 when the request threw, and otherwise the server's own status code.
     */
    sealed class DeleteAccountResult {
        object Success : DeleteAccountResult()
        object Loading : DeleteAccountResult()
        class Error(val errorMessage: String, val errorCode: Int) : DeleteAccountResult()

    }
}
