/*
 * Asks the Numera web API for the app's compatibility status and reports the outcome as a cold
 * Flow. getCompatibility builds headers and config parameters from the caller's device details and
 * the startup system configuration, then calls getConfig and turns the reply into a
 * CompatibilityResult. Collectors first see CompatibilityUnknown and then, unless an exception
 * escapes, one error or success before the flow completes. Nothing runs until collection, and each
 * collection repeats the request.
 */
package com.renlalio.trident.app.ui.libreview.data.form

import compatibility.CompatibilityStatus
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.util.AppPreferences
import startup.StartUpManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart

class CompatibilityRepository(val serviceDirectory: ServiceDirectory) {

    /**
     * CompatibilityUnknown marks the pending state, CompatibilityError carries a message, and
     * CompatibilitySuccess carries the parsed status and action code.
     */
    sealed class CompatibilityResult {
        class CompatibilityError(
            val errorMessage: String
        ) : CompatibilityResult()

        object CompatibilityUnknown : CompatibilityResult()

        class CompatibilitySuccess(
            val compatibilityStatus: CompatibilityStatus,
            val actionCode: Int
        ) : CompatibilityResult()
    }

    /**
     * The return type allows null, but every emission below is non-null.
     */
    fun getCompatibility(
        deviceCountry: String, deviceAppVersion: String, model: String, manufacturer: String
    ): Flow<CompatibilityResult?> {
        return flow {
            val apiHeaders = NumeraApiUtil.getNumeraApiHeaders()
            val configuration = StartUpManager.getSystemConfiguration()
            // Domain and gateway stay null when no system configuration is available.
            val configParameters = NumeraWebApi.GetConfigParameters().apply {
                country = deviceCountry
                appVersion = deviceAppVersion
                deviceModel = model
                deviceManufacturer = manufacturer
                domain = configuration?.getNewYuDomain()
                gatewayType = configuration?.getNewYuGateway()
            }

            // Wrapping the call in a Result turns any thrown exception into an error emission
            // instead of failing the flow.
            val configResult = try {
                Result.success(
                    serviceDirectory.numeraWebApi().getConfig(
                        apiHeaders,
                        configParameters
                    )
                )
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                Result.failure(throwable)
            }

            // The error text comes from AppPreferences.getErrorMessage, with a fixed fallback when
            // that returns null.
            if (configResult.isFailure) {
                emit(
                    CompatibilityResult.CompatibilityError(
                        errorMessage = AppPreferences.getErrorMessage(configResult.exceptionOrNull())
                            ?: "Minor Check Unknown Error"
                    )
                )
                // Returning here ensures that no success or second error follows.
                return@flow
            }

            // getOrThrow cannot throw here because the failure case has already returned.
            val getConfigResultApiResult = configResult.getOrThrow()
            // Stays 0 when actionCode is missing or is not a whole number, for example "abc" or
            // "1.5".
            var actionCode = 0
            // Action is parsed only when result, compatibility and app are all present, and
            // actionCode is set as a side effect on the way. A non-numeric action such as "x" also
            // yields null.
            val action = if (getConfigResultApiResult.result != null &&
                (getConfigResultApiResult.result as NumeraWebApi.GetConfigResult?)?.compatibility != null &&
                (getConfigResultApiResult.result as NumeraWebApi.GetConfigResult?)?.compatibility?.app != null
            ) {
                (getConfigResultApiResult.result as NumeraWebApi.GetConfigResult?)
                    ?.compatibility?.app?.actionCode?.toIntOrNull()?.let { actionCode = it }
                (getConfigResultApiResult.result as NumeraWebApi.GetConfigResult?)
                    ?.compatibility?.app?.action?.toIntOrNull()
            } else {
                null
            }
            // When the action is missing or unparseable, the error text is taken from the API
            // result itself.
            if (action == null) {
                emit(
                    CompatibilityResult.CompatibilityError(
                        errorMessage = NumeraApiUtil.getErrorMessage(getConfigResultApiResult)
                    )
                )
            } else {
                // For example, action "2" with actionCode "15" emits a success built from
                // CompatibilityStatus.fromValue(2) with action code 15.
                emit(
                    CompatibilityResult.CompatibilitySuccess(
                        compatibilityStatus = CompatibilityStatus.fromValue(action),
                        actionCode = actionCode
                    )
                )
            }
        }.onStart {
            // Report an unknown state before the lookup runs
            emit(CompatibilityResult.CompatibilityUnknown)
        }
    }
}
