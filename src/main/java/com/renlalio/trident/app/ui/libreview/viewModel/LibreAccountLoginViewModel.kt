/*
 * Drives the LibreView account sign-in screen: it sends login and password-reset requests to their
 * handlers, turns the results they emit into one-shot events, and after sign-in picks the next
 * agreement or results screen. The agreements, account and startup managers act as shared mutable
 * state, which this class reads and writes before it posts each event. onSignInComplete chooses a
 * branch by account kind and may clear stored data on Dispatchers.IO. processNextStage then sets
 * the agreement stage and startup destination and posts the matching navigation event. Observers
 * subscribe through getLoginLiveEvent and getResetPasswordLiveEvent.
 */
package com.renlalio.trident.app.ui.libreview.viewModel

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.database.managers.DataRetentionManager
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.libreview.data.LibreAccountLoginHandler
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.ui.libreview.data.PasswordRecoverHandler
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.upload.LibreViewManager
import com.renlalio.trident.app.util.AppPreferences
import startup.StartUpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Holds no state of its own beyond the two event streams, so the flags on the shared managers at
 * call time decide every navigation result.
 */
class LibreAccountLoginViewModel : ViewModel() {

    private val serviceDirectory: ServiceDirectory by lazy {
        Bootstrapper.serviceDirectory
    }

    /**
     * Each lazy delegate resolves its collaborator from Bootstrapper on first access, so
     * Bootstrapper must be initialized before any method here touches that property; later
     * accesses reuse the same reference.
     */
    private val tridentMainActivityManager: TridentMainActivityManager by lazy {
        Bootstrapper.getTridentMainActivityManager()
    }

    private val libreAccountManager: LibreAccountManager by lazy {
        Bootstrapper.libreAccountManager
    }

    private val agreementsManager: AgreementsManager by lazy {
        Bootstrapper.agreementsManager
    }

    /**
     * StartUpManager is referenced as an object, so this lazy only aliases that singleton.
     */
    private val startUpManager: StartUpManager by lazy {
        StartUpManager
    }

    private val loginHandler: LibreAccountLoginHandler by lazy {
        Bootstrapper.loginHandler
    }

    private val passwordRecoverHandler: PasswordRecoverHandler by lazy {
        Bootstrapper.passwordRecoverHandler
    }

    /**
     * Login outcomes and navigation decisions all go through this stream; code running on
     * Dispatchers.IO uses postValue, while flow collectors launched in viewModelScope run on the
     * main dispatcher and use setValue.
     */
    private val loginLiveEvent = LiveEvent<LoginEvent>()

    /**
     * Password recovery results use a separate stream, so the reset screen never receives login
     * navigation events.
     */
    private val resetPasswordLiveEvent = LiveEvent<ResetPasswordEvent>()

    /**
     * Resets the agreement and pending flags when a different account signs in, then wipes stored
     * records unless the caller reports they are already deleted.
     */
    private fun processDifferentAccountSignIn(dbRecordsAlreadyDeleted: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Acceptance is set to false, not null, so the == true test in
                // confirmCountryIfNeeded fails until the user accepts again.
                agreementsManager.hasAcceptedTermsOfUse = false
                agreementsManager.hasAcceptedPrivacyNotice = false
                // Clearing isAccountSetupPending makes the following processNextStage take its
                // first branch, as long as nothing sets it again in between. Example trace: a new
                // adult account reaches here from onSignInComplete, sees isNewAccount true and
                // isMinorAccount false, and gets NavigateTermsOfUseEvent; an existing account
                // outside the sign-up flow falls to the final else and gets the same event.
                libreAccountManager.isAccountSetupPending = false
                libreAccountManager.isDeletePending = false
                libreAccountManager.setAgreementsPending(false)

                // Only ExceptionInInitializerError from the purge is caught and logged; any other
                // exception propagates out of the coroutine.
                try {
                    // Purge
                    if (dbRecordsAlreadyDeleted == false) {
                        DataRetentionManager.purgeAllTables(true)
                    }
                }catch (e: ExceptionInInitializerError){
                    Logger.error(javaClass.canonicalName, e.message)
                } finally {
                    // Sits in finally, so navigation still proceeds after a logged purge failure;
                    // processNextStage launches its own coroutine instead of running inline.
                    processNextStage()
                }
            }
        }
    }

    /**
     * Chooses the next screen from the account flags, records it in agreementsStage and, for the
     * final step, in the startup destination, then posts the event. In each when the first true
     * condition wins, so the order of the checks is their priority.
     */
    private fun processNextStage() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val result = when {
                    !libreAccountManager.isAccountSetupPending -> {
                        // Set first as the default; the branches that end at sensor results
                        // overwrite it.
                        startUpManager.setDestination(StartUpManager.Destination.NavigateAgreements)
                        when {
                            // For a new minor account the privacy notice comes before HIPAA and
                            // research; a new adult account always starts at the terms of use.
                            libreAccountManager.isNewAccount -> when {
                                libreAccountManager.isMinorAccount -> when {
                                    libreAccountManager.isPrivacyPending() -> {
                                        agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigatePrivacyNotice
                                        LoginEvent.NavigatePrivacyNoticeEvent
                                    }
                                    needsAccountSetup() -> {
                                        agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateHIPAANotice
                                        LoginEvent.NavigateHipaaNoticeEvent
                                    }
                                    checkDeletePending() -> {
                                        agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateResearchNotice
                                        LoginEvent.NavigateResearchNoticeEvent
                                    }
                                    else -> {
                                        // Finishing the agreements pops their graph and points
                                        // startup at sensor results.
                                        agreementsManager.agreementsStage = AgreementsManager.AgreementStage.PopGraph
                                        startUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
                                        LoginEvent.NavigateSensorResultsEvent
                                    }
                                }
                                else -> {
                                    agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateTermsOfUseNotice
                                    LoginEvent.NavigateTermsOfUseEvent
                                }
                            }
                            // The sign-up order differs: pending agreements, then privacy, then
                            // research, then HIPAA, and sensor results only when none is
                            // outstanding. Example: in sign-up with agreements done, privacy
                            // accepted and a delete pending, the result is
                            // NavigateResearchNoticeEvent even if HIPAA setup is also needed.
                            libreAccountManager.isSignUpFlow -> when {
                                checkAgreementsPending() -> {
                                    agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateTermsOfUseNotice
                                    LoginEvent.NavigateTermsOfUseEvent
                                }
                                libreAccountManager.isPrivacyPending() -> {
                                    agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigatePrivacyNotice
                                    LoginEvent.NavigatePrivacyNoticeEvent
                                }
                                checkDeletePending() -> {
                                    agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateResearchNotice
                                    LoginEvent.NavigateResearchNoticeEvent
                                }
                                needsAccountSetup() -> {
                                    agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateHIPAANotice
                                    LoginEvent.NavigateHipaaNoticeEvent
                                }
                                else -> {
                                    agreementsManager.agreementsStage = AgreementsManager.AgreementStage.PopGraph
                                    startUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
                                    LoginEvent.NavigateSensorResultsEvent
                                }
                            }
                            else -> {
                                agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateTermsOfUseNotice
                                LoginEvent.NavigateTermsOfUseEvent
                            }
                        }
                    }
                    // Reached only while account setup is still pending; for minors this path
                    // checks HIPAA and research but not privacy.
                    libreAccountManager.isNewAccount -> when {
                        libreAccountManager.isMinorAccount -> when {
                            needsAccountSetup() -> {
                                agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateHIPAANotice
                                LoginEvent.NavigateHipaaNoticeEvent
                            }
                            checkDeletePending() -> {
                                agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateResearchNotice
                                LoginEvent.NavigateResearchNoticeEvent
                            }
                            else -> {
                                startUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
                                agreementsManager.agreementsStage = AgreementsManager.AgreementStage.PopGraph
                                LoginEvent.NavigateSensorResultsEvent
                            }
                        }
                        else -> {
                            agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateTermsOfUseNotice
                            LoginEvent.NavigateTermsOfUseEvent
                        }
                    }
                    // A sign-up flow with setup still pending skips every agreement check and goes
                    // straight to sensor results.
                    libreAccountManager.isSignUpFlow -> {
                        startUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
                        agreementsManager.agreementsStage = AgreementsManager.AgreementStage.PopGraph
                        LoginEvent.NavigateSensorResultsEvent
                    }
                    else -> {
                        agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateTermsOfUseNotice
                        LoginEvent.NavigateTermsOfUseEvent
                    }
                }
                // Uses postValue because this runs on Dispatchers.IO, where setValue is not
                // allowed.
                loginLiveEvent.postValue(result)
            }
        }
    }

    /**
     * When the privacy notice is marked updated, the stored acceptance is cleared to null.
     * confirmCountryIfNeeded then fails its == true test, so registration is not flagged pending
     * until the new notice is accepted.
     */
    private fun resolveAgreementUpdates() {
        if (agreementsManager.privacyNoticeAgreementInfo?.updated == true) {
            agreementsManager.hasAcceptedPrivacyNotice = null
        }

        when {
            // A new account checks country confirmation unconditionally; a sign-up flow checks it
            // only when terms of use are accepted, a value processAgreementUpdates may just have
            // reset to null.
            libreAccountManager.isNewAccount -> {
                confirmCountryIfNeeded()
            }
            libreAccountManager.isSignUpFlow -> {
                if (agreementsManager.hasAcceptedTermsOfUse == true) {
                    confirmCountryIfNeeded()
                }
            }
        }
        // Runs in every case, including when neither account flag is set.
        processNextStage()
    }

    private fun resetLibreData() {
        LibreAccountManager.clearLibreData()
    }

    /**
     * Applies the same reset as resolveAgreementUpdates but to the terms of use. It must run first
     * so that the sign-up branch there sees the reset value.
     */
    private fun processAgreementUpdates() {
        if (agreementsManager.termsOfUseAgreementInfo?.updated == true) {
            agreementsManager.hasAcceptedTermsOfUse = null
        }
        resolveAgreementUpdates()
    }

    /**
     * Flags registration as pending only when privacy acceptance is explicitly true and no delete
     * is pending; a null or false acceptance leaves the flag as it was rather than clearing it.
     */
    private fun confirmCountryIfNeeded() {
        if (agreementsManager.hasAcceptedPrivacyNotice == true && checkDeletePending() == false) {
            libreAccountManager.isRegistrationPending = true
        }
    }

    /**
     * True only when HIPAA is enabled and either sign-up is not in progress and the HIPAA notice
     * is not accepted (false and null both count), or sign-up is in progress and setup is not
     * complete. Example: HIPAA enabled, not signing up, notice accepted gives false.
     */
    private fun needsAccountSetup(): Boolean {
        return agreementsManager.isHipaaEnabled() &&
                ((libreAccountManager.isSignUpInProgress == false && libreAccountManager.hasAcceptedHipaaNotice() != true)
                || (libreAccountManager.isSignUpInProgress== true && LibreAccountManager.isSetupComplete() == false))
    }

    private fun checkDeletePending(): Boolean {
        return libreAccountManager.isDeletePending
    }

    private fun checkAgreementsPending(): Boolean {
        return libreAccountManager.hasPendingAgreements()
    }

    /**
     * The safe call plus == true makes a null stage read as false; the same holds in
     * isConnectedAppsStage.
     */
    fun isSettingsStage(): Boolean =
        tridentMainActivityManager.tridentMainActivityStage?.equals(TridentMainActivityManager.TridentMainActivityStage.NavigateSettings) == true

    fun isConnectedAppsStage(): Boolean =
        tridentMainActivityManager.tridentMainActivityStage?.equals(TridentMainActivityManager.TridentMainActivityStage.NavigateConnectedApps) == true

    fun isAccountSignedIn(): Boolean = LibreAccountManager.isSignedIn()


    /**
     * Turns off both notice displays and sets navigateBack to false before routing; any target
     * other than the four listed posts nothing, so the screen stays where it is.
     */
    fun navigateToRegistrationStep() {
        agreementsManager.displayTermsOfUseNotice = false
        agreementsManager.displayPrivacyNotice = false
        agreementsManager.navigateBack = false
        when (libreAccountManager.getNavigationTarget()) {
            LibreAccountManager.NavigationTarget.NavigateAdultRegistration ->
                loginLiveEvent.postValue(LoginEvent.NavigateAdultRegistrationEvent)
            LibreAccountManager.NavigationTarget.NavigateChildRegistration ->
                loginLiveEvent.postValue(LoginEvent.NavigateChildRegistrationEvent)
            LibreAccountManager.NavigationTarget.NavigateCountryConfirmation ->
                loginLiveEvent.postValue(LoginEvent.NavigateCountryConfirmationEvent)
            LibreAccountManager.NavigationTarget.NavigateCreateNewAccount ->
                loginLiveEvent.postValue(LoginEvent.NavigateCreateNewAccountEvent)
            else -> { /* No-op. */ }
        }
    }

    /**
     * The session is reset before the event is posted, so an observer reacting to DismissedEvent
     * sees the cleared session.
     */
    fun resetLoginFlow() {
        LibreAccountManager.resetSession()
        loginLiveEvent.postValue(LoginEvent.DismissedEvent)
    }

    /**
     * Tears down local state on Dispatchers.IO: it stops the sensor, zeroes its stored end time,
     * purges the tables and clears the session and credentials.
     */
    fun processContinueDeletePreviousUserDataWarning() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                Bootstrapper.appCore.terminateSensor()

                // commit writes synchronously, which is acceptable here because this runs off the
                // main thread.
                Bootstrapper.sharedPreferences.edit()
                    .putLong("SENSOR_ENDING_AT", 0).commit()

                DataRetentionManager.purgeAllTables()
                LibreAccountManager.clearSessionData()
                LibreAccountManager.clearCredentials()

                // The text scale preference is read after the purge and pushed back into settings;
                // a null value skips this step.
                val textScale = AppPreferences.getTextScale()
                if (textScale != null) {
                    SettingsManager.setTextScale(textScale.toFloat())
                }
                // Posted last, so observers receive it only after every clearing step above has
                // returned.
                loginLiveEvent.postValue(LoginEvent.ResetCompleteEvent)
            }
        }
    }

    /**
     * Clears the sign-up request flag in both branches. In the account-creation flow it enters the
     * agreements at the create-account stage; otherwise it goes to the account destination with
     * country confirmation as the target.
     */
    fun onContinueAccountSetup() {
        libreAccountManager.isSignUpRequested = false
        if (isAccountCreationFlow()) {
            startUpManager.setDestination(StartUpManager.Destination.NavigateAgreements)
            agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateCreateAnAccount
            libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.PopGraph)
            loginLiveEvent.postValue(LoginEvent.ShowAgreementsFlowEvent)
        } else {
            startUpManager.setDestination(StartUpManager.Destination.NavigateAccount)
            libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.NavigateCountryConfirmation)
            loginLiveEvent.postValue(LoginEvent.NavigateCountryConfirmationEvent)
        }
    }

    /**
     * Sets home as the main-activity stage and pops the agreement and account graphs before it
     * chooses how to finish. A new minor clears Libre data and re-checks agreements without a
     * purge. A new adult, or any account outside the sign-up flow, goes through
     * processDifferentAccountSignIn. A sign-up flow re-checks both updated notices.
     */
    fun onSignInComplete(dbRecordsAlreadyDeleted: Boolean) {
        tridentMainActivityManager.tridentMainActivityStage = TridentMainActivityManager.TridentMainActivityStage.NavigateHome
        agreementsManager.agreementsStage = AgreementsManager.AgreementStage.PopGraph
        libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.PopGraph)
        libreAccountManager.isRegistrationPending = false

        // Runs on every completed sign-in, before any branch is chosen.
        LibreViewManager.updateUploadRecordsLimit()

        when {
            libreAccountManager.isNewAccount -> when {
                libreAccountManager.isMinorAccount -> {
                    resetLibreData()
                    resolveAgreementUpdates()
                }
                else -> processDifferentAccountSignIn(dbRecordsAlreadyDeleted)
            }
            libreAccountManager.isSignUpFlow -> processAgreementUpdates()
            else -> processDifferentAccountSignIn(dbRecordsAlreadyDeleted)
        }
    }

    /**
     * Sets the same three values as the creation branch of onContinueAccountSetup but posts no
     * event, leaving navigation to the caller.
     */
    fun navigateToCreateAccount() {
        startUpManager.setDestination(StartUpManager.Destination.NavigateAgreements)
        agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateCreateAnAccount
        libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.PopGraph)
    }

    fun setKeepSignedIn(value: Boolean) {
        libreAccountManager.setKeepSignedIn(value)
    }

    /**
     * Posts no event; it only records where startup should go next.
     */
    fun navigateToSensorResults() {
        startUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
        libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.PopGraph)
    }

    fun navigateToAgreementsForCreate() {
        startUpManager.setDestination(StartUpManager.Destination.NavigateAgreements)
        agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateCreateAnAccount
        libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.PopGraph)
    }

    /**
     * Unlike the other navigate methods, this one both records the destination and posts an event.
     */
    fun navigateToLanding() {
        startUpManager.setDestination(StartUpManager.Destination.LandingScreen)
        loginLiveEvent.postValue(LoginEvent.LandingScreenEvent)
    }

    /**
     * Called when user hits the Login button on the Libre Account Login page
     * @param credentialForm input credentials from the login page
     */
    fun btnLoginClick(credentialForm: CredentialForm) {
        // catch sits before onEach, so it handles exceptions thrown by the login flow itself, not
        // by the collector below. If AppPreferences.getErrorMessage returns null, a fixed fallback
        // message is used.
        loginHandler.login(credentialForm)
            .catch {
                val errorMessage = AppPreferences.getErrorMessage(it) ?: "LoginHandler Unknown Error"
                loginLiveEvent.setValue(LoginEvent.LoginErrorEvent(errorMessage))
            }
            .onEach {
                // The collector runs on the main dispatcher of viewModelScope, which is why
                // setValue is safe for these results.
                when (it) {
                    LibreAccountLoginHandler.LoginResult.AccountLocked -> {
                        loginLiveEvent.setValue(LoginEvent.LoginSucceededEvent)
                    }
                    LibreAccountLoginHandler.LoginResult.Loading -> {
                        loginLiveEvent.setValue(LoginEvent.LoginBlockedEvent)
                    }
                    is LibreAccountLoginHandler.LoginResult.Error -> {
                        loginLiveEvent.setValue(LoginEvent.LoginErrorEvent(it.errorMessage))
                    }
                    is LibreAccountLoginHandler.LoginResult.Success -> {
                        // On success, the user id from LibreSessionStore identifies the analytics
                        // user when it is present, and the logged_in property is set either way.
                        loginLiveEvent.postValue(LoginEvent.LoggedInEvent)
                        val userId = LibreSessionStore.getUserId()
                        if (userId != null) {
                            ServiceDirectory.INSTANCE.analyticsManager.identify(userId)
                        }
                        ServiceDirectory.INSTANCE.analyticsManager.property("logged_in", "TRUE")
                    }
                }
            }.launchIn(viewModelScope)
    }

    /**
     * Called when pt. wants to reset the password from forgot password
     */
    fun forgotPasswordClick(recoverEmail: String) {
        // flowOn moves only the upstream reset work to Dispatchers.IO; onEach still runs on the
        // dispatcher of viewModelScope, so setValue is used.
        passwordRecoverHandler.reset(recoverEmail)
            .flowOn(Dispatchers.IO)
            .onEach {
                when (it) {
                    PasswordRecoverHandler.ResetState.Loading -> {
                        resetPasswordLiveEvent.setValue(ResetPasswordEvent.PasswordRecoverSentEvent)
                    }
                    is PasswordRecoverHandler.ResetState.Error -> {
                        // An error result also logs an app_error analytics event with a fixed
                        // reason.
                        resetPasswordLiveEvent.setValue(ResetPasswordEvent.PasswordRecoverErrorEvent(it.errorMessage))
                        val bundleForm = Bundle()
                        bundleForm.putString("app_error_reason", "ns_invalid_user_name")
                        ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", bundleForm)
                    }
                    is PasswordRecoverHandler.ResetState.Success -> {
                        resetPasswordLiveEvent.setValue(ResetPasswordEvent.PasswordRecoverFailedEvent(it.username, it.message))
                    }
                }
            }.launchIn(viewModelScope)
    }

    /**
     * Results for the password recovery screen, delivered through getResetPasswordLiveEvent.
     */
    sealed class ResetPasswordEvent {
        class PasswordRecoverErrorEvent(val errorInfo: String) : ResetPasswordEvent()
        object PasswordRecoverSentEvent : ResetPasswordEvent()
        class PasswordRecoverFailedEvent(private val username: String, private val message: String) : ResetPasswordEvent()
    }

    fun getResetPasswordLiveEvent(): LiveData<ResetPasswordEvent> {
        return resetPasswordLiveEvent
    }

    /**
     * Every event the login screen can receive; the objects carry no data, while LoginErrorEvent
     * carries the text to show.
     */
    sealed class LoginEvent {
        object LandingEventSettings : LoginEvent()
        object DismissedEvent : LoginEvent()
        object ResetCompleteEvent : LoginEvent()
        object LoggedInEvent : LoginEvent()
        object NavigateAdultRegistrationEvent : LoginEvent()
        object NavigateChildRegistrationEvent : LoginEvent()
        object NavigateCountryConfirmationEvent : LoginEvent()
        object ShowAgreementsFlowEvent : LoginEvent()
        object NavigateCreateNewAccountEvent : LoginEvent()
        object NavigateHipaaNoticeEvent : LoginEvent()
        object NavigateHomeEvent : LoginEvent()
        object NavigateSettingsEvent : LoginEvent()
        object NavigatePrivacyNoticeEvent : LoginEvent()
        object NavigateResearchNoticeEvent : LoginEvent()
        object NavigateSensorResultsEvent : LoginEvent()
        object NavigateTermsOfUseEvent : LoginEvent()
        object NavigateConnectedAppsEvent : LoginEvent()
        object NavigateAccountEvent : LoginEvent()
        object LandingScreenEvent : LoginEvent()
        object LoginSucceededEvent : LoginEvent()
        class LoginErrorEvent(val errorInfo: String) : LoginEvent()
        object LoginBlockedEvent : LoginEvent()
        object NavigateBackEvent : LoginEvent()
        object NavigateHomeFromLoginEvent : LoginEvent()
        object SignInCompletedEvent : LoginEvent()
    }

    /**
     * Exposed as LiveData so that observers cannot post events themselves.
     */
    fun getLoginLiveEvent(): LiveData<LoginEvent> {
        return loginLiveEvent
    }

    /**
     * This and the getters below read the account manager at call time and cache nothing.
     */
    fun getLastUsername() = libreAccountManager.lastUsername

    fun isAccountCreationFlow(): Boolean = libreAccountManager.isAccountCreationFlow

    fun isRememberMeSet(): Boolean = libreAccountManager.isRememberMeSet

    fun shouldDisplayVitaminCDialog(): Boolean = libreAccountManager.needsVitaminCTutorial()
}
