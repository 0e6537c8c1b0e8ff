/*
 * Asks the Numera web API whether a date of birth belongs to a minor and reports progress as a
 * cold flow of states. Each collection emits Loading first, then a Success or an Error. An
 * exception from the request becomes an Error with code -1, while a reply without a result becomes
 * an Error carrying the reply's status as its code.
 */
package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.repository.ServerBaseRepository
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.util.AppPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import startup.StartUpManager

class MinorAccountHandler(
    val serviceDirectory: ServiceDirectory
) {
    private val startupManager = StartUpManager

    sealed class MinorCheckState {
        object Loading : MinorCheckState()
        class Success(val isMinor: Boolean) : MinorCheckState()
        class Error(val errorMessage: String, val errorCode: Int) : MinorCheckState()
    }

    fun checkIfMinor(dateOfBirth: String): Flow<MinorCheckState> = flow {
        emit(MinorCheckState.Loading)

        val systemConfiguration = startupManager.getSystemConfiguration()
        // A missing configuration leaves the gateway empty instead of failing, so the request is
        // still sent.
        val gateway = systemConfiguration?.newYuGateway ?: ""
        val deviceId = AppPreferences.getDeviceId()
        val headers = NumeraApiUtil.getNumeraApiHeaders()

        val result = runCatching {
            serviceDirectory.numeraWebApi().checkMinor(
                headers,
                gateway,
                deviceId,
                dateOfBirth
            )
        }.onFailure {
            it.printStackTrace()
        }

        if (result.isFailure) {
            val errorMsg = AppPreferences.getErrorMessage(result.exceptionOrNull()) ?: "Minor Check Unknown Error"
            emit(MinorCheckState.Error(errorMsg, -1))
            return@flow
        }

        val response = result.getOrThrow()
        // The status is recorded before the result is checked, so it is stored for replies that
        // carry no result too.
        ServerBaseRepository.setServerStatus(response.status)

        if (response.result == null) {
            emit(MinorCheckState.Error(NumeraApiUtil.getErrorMessage(response), response.status))
        } else {
            emit(MinorCheckState.Success(response.result as Boolean))
        }
    }
}
