/*
 * Starts a password reset for an email address through the Numera web API and reports it as a flow
 * of states. An email that fails validation yields a single Error with no Loading and no request.
 * Otherwise Loading is followed by an Error or a Success. A reply flagged as coming from a wrong
 * device also sends an app error event with code 1450 and logs an app_error analytics event,
 * whatever the reply's result.
 */
package com.renlalio.trident.app.ui.libreview.data

import android.os.Bundle
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.ui.common.InputValidator
import com.renlalio.trident.app.util.AppPreferences
import app.glucose2.ErrorCategory
import events.AppErrorEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import startup.StartUpManager

class PasswordRecoverHandler(
    val serviceDirectory: ServiceDirectory
) {

    private val startupManager = StartUpManager

    sealed class ResetState {
        object Loading : ResetState()
        class Success(val username: String, val message: String) : ResetState()
        class Error(val errorMessage: String) : ResetState()
    }

    fun reset(recoverEmail: String): Flow<ResetState> = flow {
        val context = serviceDirectory.getApplication().baseContext
        val validationResult = InputValidator.validateEmail(recoverEmail, context)
        if (validationResult is InputValidator.ValidationResult.Invalid) {
            emit(ResetState.Error(validationResult.getErrorMsg()))
            return@flow
        }

        emit(ResetState.Loading)

        val systemConfiguration = startupManager.getSystemConfiguration()
        val domain = systemConfiguration?.newYuDomain
        val gateway = systemConfiguration?.newYuGateway
        val headers = NumeraApiUtil.getNumeraApiHeaders()
        // The !! on domain and gateway run inside runCatching, so a missing configuration value is
        // reported as an Error state and does not escape the flow.
        val result = runCatching {
            serviceDirectory.numeraWebApi().resetPassword(
                headers,
                domain!!,
                gateway!!,
                recoverEmail,
            )
        }.onFailure {
            it.printStackTrace()
        }

        if (result.isFailure) {
            val errorMsg = AppPreferences.getErrorMessage(result.exceptionOrNull()) ?: "Reset Password Unknown Error"
            emit(ResetState.Error(errorMsg))
            return@flow
        }

        val response = result.getOrThrow()
        // Invalid device
        if (response.reason == "wrongDeviceForUser" || response.status == 20) {
            sendErrorEvent(1450)
            val bundle = Bundle().apply {
                putString("app_error_reason", "ns_invalid_device")
            }
            ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", bundle)
        }

        // A null result is reported through the reply's own error message.
        val resetResult = response.result as NumeraWebApi.PasswordResetResult?
        if (resetResult == null) {
            emit(ResetState.Error(NumeraApiUtil.getErrorMessage(response)))
        } else {
            emit(
                ResetState.Success(
                    resetResult.userName!!,
                    resetResult.message!!
                )
            )
        }
    }

    /**
     * Passes the code to AppErrorEvent both as a string and as an int, under the AppException
     * category, and posts the event on the event bus singleton.
     */
    private fun sendErrorEvent(code: Int) {
        val appErr = AppErrorEvent(
            code.toString(),
            code,
            ErrorCategory.AppException.getCategory(),
            true
        )
        EventBus.getInstance().sendEvent(appErr)
    }
}
