/*
 * Turns a username and password form into a cold flow of authentication outcomes for the login,
 * password change and profile update calls. `authenticate` loads the system configuration and API
 * headers on the IO dispatcher, builds the request parameters, emits a loading state and then
 * calls `authenticateUser2`. The response status selects a handler. Each handler gets the flow's
 * collector so it can emit an error or invalid-device result, and it may also send app error
 * events on the event bus and analytics events. Only the fallthrough status branch records the
 * server status and writes the shared `AuthenticationSession` state, and it emits success only
 * when a user token is present.
 */
package com.renlalio.trident.app.ui.libreview.data

import android.os.Bundle
import com.renlalio.trident.app.core.appConfig.SystemConfiguration
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.repository.ServerBaseRepository
import com.renlalio.trident.app.repository.ServerBaseRepository2
import com.renlalio.trident.app.services.ServiceDirectory as ApplicationServices
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.services.numera.NumeraWebApi.NetworkAPICall
import com.renlalio.trident.app.services.numera.NumeraWebApi.NumeraResponse
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.ResourceProvider
import com.renlalio.trident.app.ui.libreview.data.AuthenticateUpdateProfileHandler.AuthResult.ErrorResult
import com.renlalio.trident.app.ui.libreview.data.AuthenticateUpdateProfileHandler.AuthResult.InvalidDeviceResult
import com.renlalio.trident.app.ui.libreview.data.AuthenticateUpdateProfileHandler.AuthResult.LoadingResult
import com.renlalio.trident.app.ui.libreview.data.AuthenticateUpdateProfileHandler.AuthResult.SuccessResult
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.AppPreferences as AppUtils
import com.freestylelibre3.app.es.R
import app.glucose2.ErrorCategory
import events.AppErrorEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import startup.StartUpManager as StartupManager

/**
 * The constructor defaults bind the preferences, resource provider and server repository to shared
 * objects; passing other instances replaces them for every call on this handler.
 */
class AuthenticateUpdateProfileHandler(
    private val serviceDirectory: ApplicationServices,
    private val startupManager: StartupManager,
    private val appUtils: AppUtils = AppPreferences,
    private val resources: ResourceProvider = Bootstrapper.resourceProvider,
    private val serverBaseRepository: ServerBaseRepository2 = ServerBaseRepository
) {

    /**
     * Used only as the prefix of the text built by `AuthenticateLogMessage`.
     */
    private val TAG = AuthenticateUpdateProfileHandler::class.java.getName()

    /**
     * The flow is cold, so nothing runs until it is collected, and each collection repeats the
     * network call. A collection emits `LoadingResult` and then usually one terminal result, but
     * some status and call pairs emit nothing after loading. Exceptions thrown while loading the
     * configuration or headers happen outside `runCatching`, so they reach the collector instead
     * of becoming an `ErrorResult`.
     */
    fun authenticate(credentialForm: CredentialForm, apiCall: NetworkAPICall): Flow<AuthResult> =
        flow {
            // the log message is built but not written anywhere
            AuthenticateLogMessage(this@AuthenticateUpdateProfileHandler, apiCall)

            val authenticationResult: Result<NumeraResponse<NumeraWebApi.AuthenticationResult2?>>

            // `headers` has to be a `lateinit var` because it is assigned inside the `withContext`
            // lambda and read after it.
            lateinit var headers: Map<String, String>
            var labelingSystemConfiguration: SystemConfiguration? = null

            // Only these two lookups move to the IO dispatcher; the rest of the flow body runs in
            // the collector's context.
            withContext(Dispatchers.IO) {
                labelingSystemConfiguration = startupManager.getSystemConfiguration()
                headers = NumeraApiUtil.getNumeraApiHeaders()
            }

            // When no configuration is returned, both the domain and the gateway are sent as null.
            val systemDomain = labelingSystemConfiguration?.newYuDomain
            val gatewayType = labelingSystemConfiguration?.newYuGateway
            val appCultureCode = resources.getString(R.string.appLocale)

            val authenticateParameters = NumeraWebApi.AuthenticateParameters().apply {
                domain = systemDomain
                this.gatewayType = gatewayType
                userName = credentialForm.username
                password = credentialForm.password
                // A forced login asks the server to bind the account to this device.
                setDevice = credentialForm.isForcedLogin
                applicationId = appUtils.getApplicationId()
                this.appCultureCode = appCultureCode
            }

            // Any exception from emitting, from resolving the API service or from the request
            // itself becomes the failure branch below.
            authenticationResult = runCatching {
                emit(LoadingResult)

                val apiService: NumeraWebApi =
                    serviceDirectory.numeraWebApi()

                apiService.authenticateUser2(
                    headers,
                    authenticateParameters
                )
            }

            // This runs for every status before the dispatch. Example: status 20 with
            // `AUTHENTICATE_CHANGE_PASSWORD` and reason `wrongDeviceForUser` logs the wrong device
            // here, and `processAuthFailure` then skips that reason, so it is logged exactly once.
            authenticationResult.onSuccess { response: NumeraResponse<NumeraWebApi.AuthenticationResult2?> ->
                checkWrongDeviceReason(response.reason, apiCall)

                // Example: status 16 with `AUTHENTICATE_LOGIN` reaches `handleUpdateProfileCall`,
                // which does nothing, so the collector sees only `LoadingResult`.
                when (response.status) {
                    10 -> handleInvalidUser(this, apiCall)
                    16 -> handleUpdateProfileCall(this, apiCall)
                    20 -> processAuthFailure(this, apiCall, response.reason)
                    // These two statuses produce an error only when the response data carries code
                    // 60; otherwise nothing is emitted.
                    411, 429 -> {
                        handleErrorCode60(this, response)
                    }

                    else -> {
                        // Every status not handled above, including a successful one, is stored as
                        // the server status.
                        serverBaseRepository.setServerStatus(response.status)

                        // The result must be stored before `authenticationData` is read back from
                        // the session. A null read gives an error message derived from the whole
                        // response.
                        AuthenticationSession.apiCall = apiCall
                        AuthenticationSession.authenticationResult = response.result
                        val authenticationData = AuthenticationSession.authenticationData
                        if (authenticationData == null) {
                            emit(ErrorResult(NumeraApiUtil.getErrorMessage(response)))
                            return@onSuccess
                        }
                        if (authenticationData.getUserToken() == null) {
                            handleUnexpectedNullToken(this, apiCall)
                            return@onSuccess
                        }

                        emit(SuccessResult)
                    }
                }
            }.onFailure { th: Throwable ->
                th.printStackTrace()
                // the log message is built but not written anywhere
                ErrorLogMessage(th)
                // The fallback message names the call, for example "Authorization Unknown Error
                // apiCall AUTHENTICATE_LOGIN".
                val errorMessage =
                    appUtils.getErrorMessage(th) ?: "Authorization Unknown Error apiCall $apiCall"
                emit(ErrorResult(errorMessage))
            }
        }

    /**
     * When invoked, returns the class name followed by " authenticate apiCall " and the call name.
     */
    private class AuthenticateLogMessage(
        private val handler: AuthenticateUpdateProfileHandler,
        private val apiCall: NetworkAPICall
    ) : () -> String {
        override fun invoke(): String {
            return handler.TAG + " authenticate apiCall " + apiCall
        }
    }

    /**
     * Returns the throwable's localized message, which can be null.
     */
    private class ErrorLogMessage(private val th: Throwable) : () -> String? {
        override fun invoke(): String? {
            return th.localizedMessage
        }
    }

    /**
     * The event is logged under the `FSLLAuthFailure` key, while the bundle's "type" holds the
     * `LVAuthFailure` key.
     */
    private fun logAuthFailure(timestamp: Long) {
        val bundle = Bundle()
        bundle.putString("type", AnalyticsKeys.AuthFailureType.LVAuthFailure.key)
        bundle.putLong("timestamp", timestamp)
        ServiceDirectory.INSTANCE.analyticsManager
            .logAsEventOrNFException(AnalyticsKeys.AuthFailureType.FSLLAuthFailure.key, bundle)
    }

    /**
     * Handles status 20. A login becomes an invalid-device result. A password change only logs the
     * wrong device, unless the reason is `wrongDeviceForUser`, which `checkWrongDeviceReason` has
     * already logged. Every other call emits nothing.
     */
    private suspend fun processAuthFailure(
        nextFlow: FlowCollector<AuthResult>,
        apiCall: NetworkAPICall,
        reason: String?
    ) {
        when (apiCall) {
            NetworkAPICall.AUTHENTICATE_LOGIN -> {
                handleInvalidDevice(nextFlow)
            }

            NetworkAPICall.AUTHENTICATE_CHANGE_PASSWORD -> {
                if (reason != null) {
                    when (reason) {
                        "wrongDeviceForUser" -> {
                            // no op
                        }

                        else -> {
                            logWrongDevice()
                        }
                    }
                } else {
                    logWrongDevice()
                }
            }

            else -> {
                // no op
            }
        }
    }

    /**
     * Sends app error 1450, logs an `ns_invalid_device` analytics error, and only then emits
     * `InvalidDeviceResult` to the collector.
     */
    private suspend fun handleInvalidDevice(nextFlow: FlowCollector<AuthResult>) {
        sendErrorEvent(1450)

        val bundle = Bundle()
        bundle.putString("app_error_reason", "ns_invalid_device")

        ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException("app_error", bundle)

        nextFlow.emit(InvalidDeviceResult)
    }

    /**
     * One timestamp feeds both the auth-failure event and the "app_error" bundle. Profile update
     * and password change share the same message and use `logEvent`. Login also sends app error
     * 1410 and uses `logAsEventOrNFException` with a different message. Any other call emits
     * nothing.
     */
    private suspend fun handleInvalidUser(nextFlow: FlowCollector<AuthResult>, apiCall: NetworkAPICall) {
        val now = AppClock.getCurrentTime().getTime()
        val bundle = Bundle()
        bundle.putLong("timestamp", now)
        bundle.putString("app_error_reason", "ns_invalid_user")

        when (apiCall) {
            NetworkAPICall.AUTHENTICATE_UPDATE_PROFILE -> {
                logAuthFailure(now)
                ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", bundle)

                val errorMessage: String =
                    resources.getString(R.string.invalidProfileUpdatePassword)

                nextFlow.emit(ErrorResult(errorMessage))
            }

            NetworkAPICall.AUTHENTICATE_CHANGE_PASSWORD -> {
                logAuthFailure(now)
                ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", bundle)

                val errorMessage: String =
                    resources.getString(R.string.invalidProfileUpdatePassword)

                nextFlow.emit(ErrorResult(errorMessage))
            }

            NetworkAPICall.AUTHENTICATE_LOGIN -> {
                sendErrorEvent(1410)
                logAuthFailure(now)
                ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException("app_error", bundle)

                val errorMessage: String =
                    resources.getString(R.string.invalidLoginErrorMessage)

                nextFlow.emit(ErrorResult(errorMessage))
            }

            else -> {
                // no op
            }
        }
    }

    /**
     * Status 16 counts as an invalid user only for a profile update; for any other call the flow
     * emits nothing more.
     */
    private suspend fun handleUpdateProfileCall(
        nextFlow: FlowCollector<AuthResult>,
        apiCall: NetworkAPICall
    ) {
        when (apiCall) {
            NetworkAPICall.AUTHENTICATE_UPDATE_PROFILE -> {
                handleInvalidUser(nextFlow, apiCall)
            }

            else -> {
                // no op
            }
        }
    }

    /**
     * Only a login sends app error 1446, but every call emits the same fixed message.
     */
    private suspend fun handleUnexpectedNullToken(
        nextFlow: FlowCollector<AuthResult>,
        apiCall: NetworkAPICall
    ) {
        when (apiCall) {
            NetworkAPICall.AUTHENTICATE_LOGIN -> {
                sendErrorEvent(1446)
            }

            else -> {
                // no op
            }
        }
        nextFlow.emit(ErrorResult("Authentication Unexpected userToken is null"))
    }

    /**
     * A null or empty reason returns early. Only `wrongDeviceForUser` during a password change
     * logs anything here.
     */
    private fun checkWrongDeviceReason(reason: String?, apiCall: NetworkAPICall) {
        if (reason.isNullOrEmpty()) {
            return
        }
        when (reason) {
            "wrongDeviceForUser" -> {
                when (apiCall) {
                    NetworkAPICall.AUTHENTICATE_LOGIN -> {
                        // no op
                    }

                    NetworkAPICall.AUTHENTICATE_CHANGE_PASSWORD -> {
                        logWrongDevice()
                    }

                    else -> {
                        // no op
                    }
                }
            }

            else -> {
                // no op
            }
        }
    }

    /**
     * Null response data yields a null code, which is not 60, so the method returns without
     * emitting.
     */
    private suspend fun handleErrorCode60(
        nextFlow: FlowCollector<AuthResult>,
        response: NumeraResponse<NumeraWebApi.AuthenticationResult2?>
    ) {
        if (response.data?.code != 60) {
            return
        }

        nextFlow.emit(ErrorResult(NumeraApiUtil.getErrorMessage(response)))
    }

    /**
     * Sends the same error event and analytics reason as `handleInvalidDevice`, but through
     * `logEvent` and without emitting a result.
     */
    private fun logWrongDevice() {
        sendErrorEvent(1450)

        val bundle = Bundle()
        bundle.putString("app_error_reason", "ns_invalid_device")
        ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", bundle)
    }

    /**
     * The numeric code is passed both as text and as a number, with the `AppException` category
     * value.
     */
    private fun sendErrorEvent(i: Int) {
        EventBus.getInstance().sendEvent(
            AppErrorEvent(
                i.toString(),
                i,
                ErrorCategory.AppException.getValue(),
                true
            )
        )
    }

    /**
     * Loading, success and invalid device carry no data, so they are singletons; only an error
     * carries a message.
     */
    sealed class AuthResult {
        object LoadingResult : AuthResult()
        object SuccessResult : AuthResult()
        object InvalidDeviceResult : AuthResult()
        class ErrorResult(private val errorMessage: String) : AuthResult() {
            fun getErrorMessage(): String {
                return errorMessage
            }
        }
    }
}
