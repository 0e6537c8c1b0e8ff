/*
 * Turns a username and password form into a stream of login states by calling a remote
 * authentication API and mapping its status codes to results. login builds a cold Flow that first
 * emits Loading. It then reads system configuration and request headers on the IO dispatcher,
 * sends the authentication request and emits at most one further result. Along the way it posts
 * error events on the event bus and schedules delayed analytics events. On success it hands
 * consents and a mapped account to the agreements and account managers.
 */
package com.renlalio.trident.app.ui.libreview.data

import android.os.Bundle
import com.renlalio.trident.app.core.appConfig.SystemConfiguration
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsDataSource
import com.renlalio.trident.app.ui.common.ResourceProvider
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import com.renlalio.trident.app.repository.ServerBaseRepository
import com.renlalio.trident.app.repository.ServerBaseRepository2
import com.renlalio.trident.app.util.AppPreferences
import com.freestylelibre3.app.es.R
import app.glucose2.ErrorCategory
import startup.StartUpManager
import events.AppErrorEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import java.util.concurrent.TimeUnit

/**
 * The defaulted dependencies point at app-wide singletons, so callers can pass their own
 * preferences, resources and server repository instead.
 */
class LibreAccountLoginHandler(
    private val serviceDirectory: ServiceDirectory,
    private val agreementsManager: AgreementsDataSource,
    private val libreAccountManager: LibreAccountManager,
    private val startupManager: StartUpManager,
    private val appUtils: AppPreferences = AppPreferences,
    private val resources: ResourceProvider = Bootstrapper.resourceProvider,
    private val serverBaseRepository: ServerBaseRepository2 = ServerBaseRepository
) {
    /**
     * States emitted by login: Loading always comes first from onStart, followed by Success, an
     * Error carrying a displayable message, or AccountLocked.
     */
    sealed class LoginResult {
        data object Loading : LoginResult()
        data object Success : LoginResult()
        data class Error(val errorMessage: String) : LoginResult()
        data object AccountLocked : LoginResult()
    }

    /**
     * Wraps a numeric code in an AppErrorEvent, using its decimal text as the identifier and the
     * AppException category, and posts it on the global event bus.
     */
    private fun reportError(code: Int) {
        val nfErrorEvent = AppErrorEvent(code.toString(), code, ErrorCategory.AppException.code, true)
        EventBus.getInstance().sendEvent(nfErrorEvent)
    }

    /**
     * Builds the login_attempt analytics event. For example, errorCode 1450 stores errorCode
     * "450", while a null errorCode leaves the key out entirely.
     */
    private fun reportLoginOutcome(isSuccessful: String, errorCode: Int?) {
        val bundle = Bundle().apply {
            // Only these two codes are mapped; any other code is reported as "null"
            var code: Int? = null
            when (errorCode) {
                1410 -> code = 440
                1450 -> code = 450
            }
            if (errorCode != null) {
                putString("errorCode", code.toString())
            }
            putString("module", "authentication")
            putString("action", "login")
            putString("isSuccessful", isSuccessful)
        }
        // Runs in its own scope, detached from the flow, so the event still fires two seconds
        // later even if the collector has stopped. identify and event are called on the main
        // thread, and for "TRUE" identify is skipped when no user id is stored.
        CoroutineScope(Dispatchers.IO).launch {
            delay(TimeUnit.SECONDS.toMillis(2))
            withContext(Dispatchers.Main) {
                if (isSuccessful == "TRUE") {
                    LibreSessionStore.getUserId()?.let {
                        ServiceDirectory.INSTANCE.analyticsManager.identify(it)
                    }
                } else {
                    ServiceDirectory.INSTANCE.analyticsManager.identify("na")
                }
                ServiceDirectory.INSTANCE.analyticsManager.event("login_attempt", bundle)
            }
        }
    }

    // Builds the account log messages as suppliers; they are never evaluated here
    private fun logAccountDetails(accountInfo: LibreAccount) {
        val lineSeparator = { "-------------------------------------------" }
        val result = {
            val firstName = accountInfo.firstName
            val lastName = accountInfo.lastName
            val dateOfBirth = accountInfo.dateOfBirth
            val email = accountInfo.email
            "User Details: \n First Name : $firstName\n Last Name : $lastName\n Date of Birth: $dateOfBirth\n Email ID: $email\n"
        }
        val closingSeparator = { "-------------------------------------------\n" }
    }

    /**
     * Applies a successful authentication. It opens an account update tagged "authenticateUser",
     * forwards consents only when the response carries them, then stores the mapped account.
     */
    private fun handleAuthenticationResult(result: NumeraWebApi.AuthenticationResult) {
        libreAccountManager.startAccountUpdate("authenticateUser")

        result.consents?.let {
            agreementsManager.onConsentsStatusChanged(it)
        }

        libreAccountManager.updateAccount(LibreAccountMapper.createAccountInfo(result, "authenticateUser").apply {
            logAccountDetails(this)
        })
    }

    /**
     * Cold flow: nothing is sent until it is collected, and each collection sends a new request.
     */
    fun login(credentialForm: CredentialForm): Flow<LoginResult> {
        return flow<LoginResult> {
            var systemConfiguration: SystemConfiguration? = null
            lateinit var headers: Map<String, String>
            // Configuration and headers are read off the collector's thread; headers is lateinit
            // because it is assigned inside this lambda.
            withContext(Dispatchers.IO) {
                systemConfiguration = startupManager.getSystemConfiguration()
                headers = NumeraApiUtil.getNumeraApiHeaders()
            }
            // A missing configuration leaves domain and gateway null in the request rather than
            // failing.
            val domain: String? = systemConfiguration?.newYuDomain
            val gatewayType: String? = systemConfiguration?.newYuGateway

            val appCulture = resources.getString(R.string.appLocale)

            val authParameters = NumeraWebApi.AuthenticateParameters().apply {
                this.domain = domain
                this.gatewayType = gatewayType
                this.userName = credentialForm.username
                this.password = credentialForm.password
                this.setDevice = credentialForm.isForcedLogin
                this.applicationId = appUtils.getApplicationId()
                this.appCultureCode = appCulture
            }

            // Exceptions thrown by the request become an Error emission instead of failing the
            // flow.
            val result = runCatching {
                serviceDirectory.numeraWebApi().authenticateUser(headers, authParameters)
            }

            result.exceptionOrNull()?.also {
                it.printStackTrace()
                val errorMessage = appUtils.getErrorMessage(it)
                // Falls back to a fixed message when no text can be derived from the exception.
                this.emit(LoginResult.Error(errorMessage ?: "Login Unknown Error"))
                return@flow
            }

            // The failure case has already returned above, so this only unwraps the response.
            val response = result.getOrThrow()

            when (response.status) {
                // Invalid credentials: after emitting, control leaves the when and continues to
                // the failure analytics at the end.
                10 -> {
                    reportError(1410)
                    emit(LoginResult.Error(resources.getString(R.string.invalidLoginErrorMessage)))
                }

                // Locked account: the outcome is reported with 1450, which analytics records as
                // "450".
                20 -> {
                    reportError(1450)
                    emit(LoginResult.AccountLocked)
                    reportLoginOutcome("FALSE", 1450)
                    return@flow
                }

                // For these statuses an Error is emitted only when the response data code is 60;
                // otherwise the flow ends after Loading.
                411, 429 -> {
                    if (response.data?.code != 60) {
                        return@flow
                    } else {
                        emit(LoginResult.Error(NumeraApiUtil.getErrorMessage(response)))
                    }
                    return@flow
                }

                else -> {
                    // Every status not matched above is recorded on the server repository before
                    // the result is examined.
                    serverBaseRepository.setServerStatus(response.status)

                    // The cast accepts a null result, which is then reported using the response's
                    // own error message.
                    val authenticationResult = response.result as NumeraWebApi.AuthenticationResult?

                    if (null == authenticationResult) {
                        val errorMessage = NumeraApiUtil.getErrorMessage(response)
                        emit(LoginResult.Error(errorMessage))
                    } else if (null == authenticationResult.userToken) {
                        // A result without a token counts as a failure, and reportLoginOutcome
                        // sends errorCode "null" because 1446 has no mapping.
                        reportError(1446)
                        reportLoginOutcome("FALSE", 1446)
                        emit(LoginResult.Error("Unexpected userToken = null"))
                    } else {
                        // The outcome is reported before the account is updated, and Success is
                        // emitted only after the account manager has received the account.
                        reportLoginOutcome("TRUE", null)
                        handleAuthenticationResult(authenticationResult)
                        emit(LoginResult.Success)
                    }
                    return@flow
                }
            }
            // Reached only for the invalid-login status
            val eventTimestamp = AppClock.getCurrentTime().time
            // The timestamp is sent as the decimal text of the current clock time.
            val bundle = Bundle().apply {
                putString("type", AnalyticsKeys.AuthFailureType.LVAuthFailure.key)
                putString("timestamp", eventTimestamp.toString())
            }
            // Here 1410 becomes errorCode "440" in the login_attempt event.
            reportLoginOutcome("FALSE", 1410)
            ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException(
                AnalyticsKeys.AuthFailureType.FSLLAuthFailure.key,
                bundle
            )
        }.onStart { emit(LoginResult.Loading) }
    }
}
