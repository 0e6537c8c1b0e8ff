/*
 * Runs LibreView account registration as a cold Flow: nothing happens until it is collected, and
 * each collection sends a new registerUser request. The request is built from the form, the
 * startup configuration, app preferences and the consents held by LibreAccountManager. onStart
 * emits Loading first, then each path emits one Error or Success and stops. Along the way the code
 * sends EventBus error events and analytics, records the server status, and on success stores the
 * account through LibreAccountManager.
 */
package com.renlalio.trident.app.ui.libreview.data

import android.os.Bundle
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.repository.ServerBaseRepository
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.ui.libreview.data.form.FullRegistrationForm
import com.renlalio.trident.app.util.AppPreferences
import com.freestylelibre3.app.es.R
import startup.StartUpManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import app.glucose2.ErrorCategory
import events.AppErrorEvent

class LibreAccountSignupHandler(val serviceDirectory: ServiceDirectory) {

    private val libreAccountManager: LibreAccountManager = LibreAccountManager
    private val startupManager: StartUpManager = StartUpManager

    /**
     * Error.statusCode is -1 when the call threw, 0 when the token is missing, and otherwise the
     * server status; dataCode is set only for 411/429 responses.
     */
    sealed class SignupState {
        object Loading : SignupState()
        object Success : SignupState()
        class Error(val errorMessage: String, val statusCode: Int, private val dataCode: Int= 0) :
            SignupState()
    }

    /**
     * Function responsible to register an account for LibreView
     */
    fun register(registrationForm: FullRegistrationForm): Flow<SignupState> = flow {
        // The startup configuration may be null, and then domain and gateway are sent as null.
        val startUpConfig = startupManager.getSystemConfiguration()
        val domain = startUpConfig?.newYuDomain
        val gateway = startUpConfig?.newYuGateway
        val locale = serviceDirectory.application.getString(R.string.appLocale)
        val cultureCode = AppPreferences.getPhoneCultureCode(serviceDirectory.application)
        val registration = AppPreferences.getApplicationId()
        // Consents are read from the shared LibreAccountManager when the flow runs, so they must
        // be set before collection.
        val consents = libreAccountManager.consents
        val guardianFirstName = registrationForm.parentFirstName
        val guardianLastName = registrationForm.parentLastName


            // create the account
        val parameters = NumeraWebApi.RegisterParameters().apply {
            this.domain = domain
            this.gatewayType = gateway
            this.firstName = registrationForm.firstName
            this.lastName = registrationForm.lastName
            this.guardianFirstName = guardianFirstName
            this.guardianLastName = guardianLastName
            // The email doubles as the user name.
            this.userName = registrationForm.email
            this.password = registrationForm.password
            this.email = registrationForm.email
            this.domainData = null
            this.country = registrationForm.countryCode
            this.crmAgreement = registrationForm.contactOptIn
            this.dateOfBirth = registrationForm.dateOfBirth
            this.applicationId = registration
            appCultureCode = locale
            phoneCultureCode = cultureCode
            this.consents = consents
            this.details = registrationForm.details
        }

        val accountHeaders: Map<String, String?> = NumeraApiUtil.getNumeraApiHeaders()
        // Both the service lookup and the network call are inside runCatching, so any throwable
        // from either ends up in the failure branch below with status -1.
        val result = runCatching {
            val numeraWebApi: NumeraWebApi=serviceDirectory.numeraWebApi()
            numeraWebApi.registerUser(accountHeaders, parameters)
        }.onFailure { throwable ->
            throwable.printStackTrace()
        }

        //getting valid result first
        if(result.isFailure) {
            val errorMessage = AppPreferences.getErrorMessage(result.exceptionOrNull())
                ?:"Registration Unknown Error"
            emit(SignupState.Error(errorMessage, -1))
            return@flow
        }
        // These checks only report and never stop the flow. A wrong-device reason or status 20
        // raises error 1450 and logs an analytics event, and status 11 records a failed attempt
        // with code "430". Processing then continues with the checks that follow.
        val response = result.getOrThrow().apply {

            if (reason == "wrongDeviceForUser" || status == 20) {
                notifyError(1450)
                val eventWrongDeviceForUser = Bundle().apply {
                    putString("app_error_reason", "ns_invalid_device")
                }
                ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException("app_error", eventWrongDeviceForUser)
            }

            if (status == 11) {
                trackSignupAttempt("FALSE", "430")
            }
        }

        // For 411 and 429 the server's error text is used as a format string with the limit as its
        // argument. The limit may be null when the nested data is absent. The attempt is tracked
        // after the Error is emitted.
        if (response.status == 411 || response.status == 429) {
            val limit = response.data?.data?.limit
            val error = NumeraApiUtil.getErrorMessage(response)
            val errorText = String.format(error, limit)
            emit(SignupState.Error(errorText, response.status, response.data?.code?:0))
            trackSignupAttempt("FALSE", response.status.toString())
            return@flow
        }

        // Only responses that pass the 411/429 check reach this point, and their status is
        // recorded before the result is checked.
        ServerBaseRepository.setServerStatus(response.status)

        val requestResult: NumeraWebApi.AuthenticationResult? = response.result
        if(requestResult==null){
            val errorMessage = NumeraApiUtil.getErrorMessage(response)
            emit(SignupState.Error(errorMessage, response.status))
            return@flow
        }

        // A result without a token raises error 1446 and ends with an Error whose status is 0, so
        // no account is saved.
        if (requestResult.userToken == null) {
            notifyError(1446)
            val eventNumeraInvalidToken = Bundle().apply {
                putString("app_error_reason", "ns_invalid_token")
            }
            ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException("app_error", eventNumeraInvalidToken)
            emit(SignupState.Error("Unexpected userToken = null", 0)) //bad outcome
            return@flow
        }

        // The stored account keeps the date of birth that was sent in the request, not the one in
        // the response.
        requestResult.dateOfBirth = parameters.dateOfBirth
        saveAccount(requestResult, guardianFirstName, guardianLastName)
        emit(SignupState.Success)
    }.onStart {
        emit(SignupState.Loading)
    }

    /**
     * The same code is used both as the event's string id and as its numeric value, with the
     * AppException category.
     */
    private fun notifyError(errorCode: Int) {
        val errorCategory = ErrorCategory.AppException
        val event = AppErrorEvent(errorCode.toString(), errorCode.toInt(), errorCategory.errorCode(), true)
        EventBus.getInstance().sendEvent(event)
    }

   /**
    * An errorCode of "-1" is reported as "402". Other values, including null, pass through
    * unchanged.
    */
   private fun trackSignupAttempt(isSuccessful: String, errorCode: String?) {
           val errorCode1 = if(errorCode == "-1") "402" else errorCode

       val authenticationParams = Bundle().apply {
            putString("module", "authentication")
            putString("action", "signup")
            putString("isSuccessful", isSuccessful)
            putString("errorCode", errorCode1)
        }

       ServiceDirectory.INSTANCE.analyticsManager.event("signup_attempt", authenticationParams)
    }

    /** Builds the debug messages describing the new account; they are not written anywhere. */
    private fun logAccountInfo(accountInfo: LibreAccount) {
        val header = { "-------------------------------------------" }
        val details = {
            "User Details: \n First Name : ${accountInfo.firstName}" +
                "\n Last Name : ${accountInfo.lastName}" +
                "\n Date of Birth: ${accountInfo.dateOfBirth}" +
                "\n Email ID: ${accountInfo.email}" +
                "\nparentFirstName: ${accountInfo.parentFirstName}\n" +
                "accountInfo.parentLastName: ${accountInfo.parentLastName}"
        }
        val footer = { "-------------------------------------------\n" }
    }

    /** Builds the account info from the registration result and stores it */
   private fun saveAccount(
        authenticationResult: NumeraWebApi.AuthenticationResult,
        parentFirstName: String?,
        parentLastName: String?
    ) {

       // Passing "registerUser" makes the mapper read accountID rather than accountId. Parent
       // names from the form replace the response values only when they are non-empty; otherwise
       // the response values are kept.
       val accountInfo =      LibreAccountMapper.createAccountInfo(authenticationResult, "registerUser")
        //overriding parentFirstName and parentLastName with values provided by the User
        if(!parentFirstName.isNullOrEmpty()){
            accountInfo.parentFirstName = parentFirstName
        }

        if(!parentLastName.isNullOrEmpty()){
            accountInfo.parentLastName = parentLastName
        }

        logAccountInfo(accountInfo)
        libreAccountManager.updateAccount(accountInfo)

    }
}
