/*
 * Runs the agreements part of onboarding: terms of use, privacy notice, phone warnings, research
 * and HIPAA, plus the create-account step. For each accept, decline or back action it picks the
 * next screen from account state and reports it on that screen's own LiveData stream. A routing
 * decision usually sets the agreements stage on agreementsManager, calls startUpManager.navigate,
 * sometimes sets a navigation target on libreAccountManager, and only then emits the event the
 * screen observes. The sensor Stage and LastStage held by sensorPhysicalData mark a re-acceptance
 * mode, which every accept and decline handler checks before its normal onboarding branches.
 * Sign-out paths collect the SignOutHandler flow on the main dispatcher and then tear down local
 * state through performSignOut and clearAccountState.
 */
package com.renlalio.trident.app.ui.agreements.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager as TridentActivityManager
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager.TridentMainActivityStage
import com.renlalio.trident.app.core.managers.ApplicationStateManager
import com.renlalio.trident.app.core.state.application.ApplicationStatus
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.labeling.LabelingService
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager.AgreementDisplayType
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager.AgreementStage
import com.renlalio.trident.app.ui.agreements.data.HipaaInfo
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager.NavigationTarget
import com.renlalio.trident.app.ui.libreview.data.SignOutHandler
import app.sensor.SensorApplyStageStore
import app.sensor.SensorApplyStageStore.LastStage
import app.sensor.SensorApplyStageStore.Stage
import app.sensor.SensorStageStore
import startup.StartUpManager.Destination as NavigationDestination
import startup.StartUpManager
import alarmstour.AlarmsTourManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Keeps no state of its own beyond the six event streams; every decision reads and writes the
 * managers passed in here. Each parameter defaults to an app-wide instance from Bootstrapper or a
 * singleton object, so the no-argument constructor acts on the same account, agreement and
 * sensor-stage state as the rest of the app, while tests can pass substitutes for any of them.
 */
class AgreementsViewModel(
    private val agreementsManager: AgreementsManager = Bootstrapper.agreementsManager,
    private val libreAccountManager: LibreAccountManager = Bootstrapper.libreAccountManager,
    private val applicationStateManager: ApplicationStateManager = Bootstrapper.applicationStateManager,
    private val tridentMainActivityManager: TridentActivityManager = TridentMainActivityManager,
    private val startUpManager: StartUpManager = StartUpManager,
    private val sensorPhysicalData: SensorStageStore = SensorApplyStageStore
) : ViewModel() {
    /**
     * Backs termsOfUseEvent and is written by declineTermsOfUse, acceptTermsOfUse,
     * resolveTermsOfUseBack and emitTermsOfUseEvent. Only the read-only LiveData views are public,
     * so every emission on these streams comes from this class.
     */
    private val termsOfUseAcceptanceLiveEvent = MutableLiveData<TermsOfUseEvent>()
    /**
     * Backs phoneWarningsEvent and is written only by phoneWarningsAccepted and
     * resolvePhoneWarningsFlow.
     */
    private val phoneWarningsLiveEvent = MutableLiveData<PhoneWarningsEvent>()
    /**
     * Backs privacyNoticeEvent and is written by acceptPrivacyNotice, declinePrivacyNotice,
     * resolvePrivacyNoticeBack and emitPrivacyNoticeEvent.
     */
    private val privacyNoticeAcceptanceLiveEvent = MutableLiveData<PrivacyNoticeEvent>()
    /**
     * This stream and the research stream wrap each value in Event, unlike the terms,
     * phone-warnings, privacy and HIPAA streams. It is written by beginCreateAnAccount,
     * onCreateAccountAccepted and showCreateAnAccount.
     */
    private val createAnAccountLiveEvent = MutableLiveData<Event<CreateAccountEvent>>()
    /**
     * Backs researchEvent and is written by resolveResearchFlow, openPrivacyNotice and
     * handleResearchConsent.
     */
    private val researchAcceptanceLiveEvent = MutableLiveData<Event<ResearchEvent>>()
    /**
     * Carries both the routing events from resolveHipaaFlow and submitHipaaInfo and the acceptance
     * snapshot from postHipaaInfo.
     */
    private val hipaaAcceptanceLiveEvent = MutableLiveData<HipaaAcceptanceEvent>()

    /**
     * Next-step signals for the privacy notice screen. Most name the screen the flow moved to.
     * PrivacyRetryEvent instead marks a finished remote sign-out, PrivacyTransitionEvent a return
     * from the settings stage, and PrivacyDismissEvent an explicit dismissal.
     */
    sealed class PrivacyNoticeEvent {
        // Emitted by resolvePrivacyNoticeBack for a signed-out accountless user, after navigating
        // to sensor results rather than to account creation.
        data object PrivacyCreateAccountEvent : PrivacyNoticeEvent()

        data object PrivacyAccountEvent : PrivacyNoticeEvent()
        data object PrivacyAccountCreatedEvent : PrivacyNoticeEvent()
        data object PrivacyHipaaEvent : PrivacyNoticeEvent()
        data object PrivacyCompleteEvent : PrivacyNoticeEvent()
        data object PrivacyPhoneWarningsEvent : PrivacyNoticeEvent()
        data object PrivacyResearchEvent : PrivacyNoticeEvent()
        data object PrivacySensorResultsEvent : PrivacyNoticeEvent()
        data object PrivacySignInEvent : PrivacyNoticeEvent()
        data object PrivacyTermsOfUseEvent : PrivacyNoticeEvent()
        data object PrivacyAccountlessEvent : PrivacyNoticeEvent()
        data object PrivacyTransitionEvent : PrivacyNoticeEvent()
        data object PrivacyRetryEvent : PrivacyNoticeEvent()
        data object PrivacyNoneEvent : PrivacyNoticeEvent()
        data object PrivacyLandingEvent : PrivacyNoticeEvent()
        data object PrivacyDismissEvent : PrivacyNoticeEvent()
    }

    /**
     * Next-step signals for the research step. They are always delivered wrapped in Event.
     */
    sealed class ResearchEvent {
        data object ResearchCreateAccountEvent : ResearchEvent()
        data object ResearchAccountEvent : ResearchEvent()
        data object ResearchHipaaEvent : ResearchEvent()
        data object ResearchPhoneWarningsEvent : ResearchEvent()
        data object ResearchPrivacyEvent : ResearchEvent()
        data object ResearchAccountCreatedEvent : ResearchEvent()
        data object ResearchSignInEvent : ResearchEvent()
        data object ResearchTermsEvent : ResearchEvent()
        data object ResearchCompleteEvent : ResearchEvent()
        data object ResearchAccountlessEvent : ResearchEvent()
    }

    /**
     * Next-step signals for the HIPAA step. HipaaInfoAcceptedEvent is the only one that carries
     * data.
     */
    sealed class HipaaAcceptanceEvent {
        data object HipaaCreateAccountEvent : HipaaAcceptanceEvent()
        data object HipaaNavigateAccountEvent : HipaaAcceptanceEvent()
        /**
         * Holds the HipaaInfo that postHipaaInfo builds from the stored acceptance.
         */
        data class HipaaInfoAcceptedEvent(val hipaaInfo: HipaaInfo) : HipaaAcceptanceEvent()
        data object HipaaPhoneWarningsEvent : HipaaAcceptanceEvent()
        data object HipaaPrivacyNoticeEvent : HipaaAcceptanceEvent()
        data object HipaaResearchEvent : HipaaAcceptanceEvent()
        data object HipaaSensorResultsEvent : HipaaAcceptanceEvent()
        data object HipaaSignInEvent : HipaaAcceptanceEvent()
        data object HipaaTermsOfUseEvent : HipaaAcceptanceEvent()
    }

    /**
     * Next-step signals for the create-account step, sent by the three create-account methods.
     */
    sealed class CreateAccountEvent {
        data object CreateAccountNavigateEvent : CreateAccountEvent()
        data object CreateAccountHipaaEvent : CreateAccountEvent()
        data object CreateAccountCancelEvent : CreateAccountEvent()
        data object CreateAccountPhoneWarningsEvent : CreateAccountEvent()
        data object CreateAccountPrivacyEvent : CreateAccountEvent()
        data object CreateAccountResearchEvent : CreateAccountEvent()
        data object CreateAccountFinishEvent : CreateAccountEvent()
    }

    /**
     * Next-step signals for the phone warnings step. PhoneWarningsTutorialEvent and
     * PhoneWarningsAccountlessEvent both follow a navigation to the tutorial unit-of-measure
     * destination; they differ in whether the user was signed in or had just been switched to
     * accountless.
     */
    sealed class PhoneWarningsEvent {
        data object PhoneWarningsCreateAccountEvent : PhoneWarningsEvent()
        data object PhoneWarningsAccountEvent : PhoneWarningsEvent()
        data object PhoneWarningsHipaaEvent : PhoneWarningsEvent()
        data object PhoneWarningsCompleteEvent : PhoneWarningsEvent()
        data object PhoneWarningsPrivacyEvent : PhoneWarningsEvent()
        data object PhoneWarningsResearchEvent : PhoneWarningsEvent()
        data object PhoneWarningsTermsEvent : PhoneWarningsEvent()
        data object PhoneWarningsFinishEvent : PhoneWarningsEvent()
        data object PhoneWarningsTutorialEvent : PhoneWarningsEvent()
        data object PhoneWarningsAccountlessEvent : PhoneWarningsEvent()
        data object PhoneWarningsSignInEvent : PhoneWarningsEvent()
        data object PhoneWarningsExitEvent : PhoneWarningsEvent()
    }

    /**
     * Next-step signals for the terms of use step. TermsCountryEvent is emitted when a signed-out
     * user declines or backs out, and it pairs with the country-confirmation navigation target.
     */
    sealed class TermsOfUseEvent {
        data object TermsCountryEvent : TermsOfUseEvent()
        data object TermsAccountEvent : TermsOfUseEvent()
        data object TermsHipaaEvent : TermsOfUseEvent()
        data object TermsCompleteEvent : TermsOfUseEvent()
        data object TermsPhoneWarningsEvent : TermsOfUseEvent()
        data object TermsPrivacyEvent : TermsOfUseEvent()
        data object TermsResearchEvent : TermsOfUseEvent()
        data object TermsSensorResultsEvent : TermsOfUseEvent()
        data object TermsSignInEvent : TermsOfUseEvent()
        data object TermsTutorialEvent : TermsOfUseEvent()
        data object TermsAccountlessEvent : TermsOfUseEvent()
        data object TermsLandingEvent : TermsOfUseEvent()
        data object TermsDismissEvent : TermsOfUseEvent()
    }

    /**
     * Values set with value reach observers synchronously. Values sent with postValue arrive on a
     * later main-thread pass, and if several posts happen before that pass, only the last one is
     * delivered.
     */
    val termsOfUseEvent: LiveData<TermsOfUseEvent> = termsOfUseAcceptanceLiveEvent

    /**
     * The whole body runs in a main-dispatcher coroutine for two reasons: collecting the sign-out
     * flow suspends, and the LiveData writes inside it use value, which must run on the main
     * thread. The re-acceptance branch always signs out remotely. Outside it, a signed-in user's
     * outcome depends on account kind and setup state, and a signed-out user is sent to country
     * confirmation instead of being signed out.
     */
    fun declineTermsOfUse() {
        viewModelScope.launch(Dispatchers.Main) {
            // Sensor stage NavigateTermsOfUseNotice marks re-acceptance of updated terms;
            // resolvePrivacyNoticeBack is one place that sets it. Declining in this mode ends the
            // session instead of stepping back through onboarding.
            if (sensorPhysicalData.getStage() == Stage.NavigateTermsOfUseNotice) {
                agreementsManager.setHasAcceptedTermsOfUse(false)
                agreementsManager.setIsTermsOfUseAgreementUpdate(false)
                // Resetting LastStage to Idle drops the record of which notice led here, so a
                // later markTermsOfUseSeen or resetPrivacyNotice starts again from Idle.
                sensorPhysicalData.setLastStage(LastStage.Idle)

                // Resets the analytics identity to the literal "na" before the remote sign-out
                // starts.
                ServiceDirectory.INSTANCE.analyticsManager.identify("na")
                // collect runs the block once for each value the sign-out flow emits. Local
                // teardown and the landing event therefore happen only after an emission; if the
                // flow completes without emitting, neither happens.
                SignOutHandler(
                    ServiceDirectory.INSTANCE
                ).signOut().collect {
                    // performSignOut also sets the sensor stage to UpdateComplete, which takes the
                    // app out of re-acceptance mode.
                    performSignOut()
                    termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.TermsLandingEvent
                }
            } else {
                // Outside re-acceptance, every outcome pops the agreements stage first, the
                // signed-out one included.
                agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                if (libreAccountManager.isSignedIn()) {
                    agreementsManager.setHasAcceptedTermsOfUse(false)
                    // Clears agreements-completed for all signed-in cases. clearAccountState
                    // clears it again through resetAgreementFlags.
                    libreAccountManager.setAgreementsAccepted(false)
                    // An accountless user is signed out remotely; afterwards only the terms
                    // acceptance is reset.
                    if (libreAccountManager.isAccountlessUser()) {
                        SignOutHandler(
                            ServiceDirectory.INSTANCE
                        ).signOut().collect {
                            startUpManager.navigate(NavigationDestination.LandingScreen)
                            libreAccountManager.setNavigationTarget(NavigationTarget.PopGraph)
                            // TermsOfUseNotice resets only the terms acceptance, plus
                            // agreements-completed. Privacy and phone-warnings acceptance keep
                            // their values for the next sign-in.
                            clearAccountState(AgreementDisplayType.TermsOfUseNotice)
                            applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                            termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.TermsLandingEvent
                        }
                    } else if (!libreAccountManager.isAccountSetupComplete()) {
                        startUpManager.navigate(NavigationDestination.LandingScreen)
                        libreAccountManager.setNavigationTarget(NavigationTarget.PopGraph)
                        clearAccountState(AgreementDisplayType.All)
                        libreAccountManager.getAccount()?.userToken = null
                        libreAccountManager.getAccount()?.refreshToken = null
                        applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                        termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.TermsLandingEvent
                    } else {
                        // Setup is finished, so there is no remote sign-out and no token clearing.
                        // The user is logged out locally, and only the terms acceptance is reset.
                        startUpManager.navigate(NavigationDestination.LandingScreen)
                        libreAccountManager.setNavigationTarget(NavigationTarget.PopGraph)
                        clearAccountState(AgreementDisplayType.TermsOfUseNotice)
                        applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                        termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.TermsLandingEvent
                    }
                } else {
                    // A user who was never signed in has no session to clear and goes back to
                    // country confirmation. resolveTermsOfUseBack does the same for a signed-out
                    // user.
                    startUpManager.navigate(NavigationDestination.NavigateAccount)
                    libreAccountManager.setNavigationTarget(NavigationTarget.NavigateCountryConfirmation)
                    termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.TermsCountryEvent
                }
            }
        }
    }

    val phoneWarningsEvent: LiveData<PhoneWarningsEvent> = phoneWarningsLiveEvent

    /**
     * Runs on the caller's thread and sets LiveData with value in most branches, so it must be
     * called on the main thread. In re-acceptance it finishes the update and goes to sensor
     * results. Otherwise it records acceptance in the account slot or the accountless slot, then
     * does one of three things: enters the tutorial, switches the user to accountless mode, or
     * continues to account creation.
     */
    fun phoneWarningsAccepted() {
        // Re-acceptance of updated phone warnings: acceptance is recorded, the update flag is
        // cleared, and the sensor stage moves to UpdateComplete. That stage change also ends
        // re-acceptance for the checks in acceptPrivacyNotice and acceptTermsOfUse.
        if (sensorPhysicalData.getStage() == Stage.NavigatePhoneWarningsNotice) {
            agreementsManager.setHasAcceptedPhoneWarningsNotice(true)
            agreementsManager.setIsPhoneWarningsUpdate(false)
            libreAccountManager.setAgreementsAccepted(true)
            sensorPhysicalData.setStage(Stage.UpdateComplete)
            agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
            startUpManager.navigate(NavigationDestination.NavigateSensorResults)
            phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.PhoneWarningsCompleteEvent)
        } else {
            // Signed-in users record acceptance on agreementsManager. Signed-out users record it
            // only in libreAccountManager's accountless slot, and the agreementsManager flags stay
            // untouched.
            if (libreAccountManager.isSignedIn()) {
                agreementsManager.setHasAcceptedPhoneWarningsNotice(true)
                agreementsManager.setIsPhoneWarningsUpdate(false)
                libreAccountManager.setAgreementsAccepted(true)
            } else {
                libreAccountManager.setPhoneWarningsAcceptedOnDevice(true)
            }
            agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
            // Signed-in users go straight to the tutorial with the navigation target popped, since
            // their agreements are now complete.
            if (libreAccountManager.isSignedIn()) {
                libreAccountManager.setAgreementsAccepted(true)
                startUpManager.navigate(NavigationDestination.NavigateTutorialUnitOfMeasure)
                libreAccountManager.setNavigationTarget(NavigationTarget.PopGraph)
                phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsTutorialEvent
            } else {
                // == true treats a null request as not requested. The request comes from
                // onCreateAccountAccepted or setAccountless and is consumed here. The user then
                // becomes accountless: account type "accountless", both update flags cleared,
                // agreements complete and loggedIn false, before moving on to the tutorial.
                if (libreAccountManager.getAccountlessRequested() == true) {
                    libreAccountManager.setAccountlessRequested(false)
                    libreAccountManager.setAccountLessUser(true)
                    agreementsManager.setIsTermsOfUseAgreementUpdate(false)
                    agreementsManager.setIsPhoneWarningsUpdate(false)
                    libreAccountManager.setAgreementsAccepted(true)
                    libreAccountManager.setAccountType("accountless")

                    agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                    startUpManager.navigate(NavigationDestination.NavigateTutorialUnitOfMeasure)
                    libreAccountManager.setSignedIn(false)
                    phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsAccountlessEvent
                } else {
                    // No accountless request is pending, so the flow continues to account creation
                    // with the navigation target NavigateCreateNewAccount.
                    libreAccountManager.setNavigationTarget(NavigationTarget.NavigateCreateNewAccount)
                    startUpManager.navigate(NavigationDestination.NavigateAccount)
                    phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsAccountEvent
                }
            }
        }
    }

    /**
     * Local sign-out used after declines and back-outs. It resets the agreement flags for the
     * given kind, marks the user logged out, picks the signed-out account type, and then drops the
     * session and the account id. Example: a connected account with the account gate open gets
     * type "accountless", with accountless mode, setup and state all set to true. A connected
     * account with the gate closed, or an account that is not connected, gets
     * "accountUser_SignedOut".
     */
    fun clearAccountState(agreement: AgreementDisplayType) {
        resetAgreementFlags(agreement)
        libreAccountManager.setSignedIn(false)
        if (libreAccountManager.isAccountLinked()) {
            if (libreAccountManager.isAccountGateOpen()) {
                libreAccountManager.setAccountType("accountless")
                libreAccountManager.setAccountLessUser(true)
                libreAccountManager.setAccountlessSetup(true)
                libreAccountManager.setAccountLessUser(true)
            } else {
                libreAccountManager.setAccountType("accountUser_SignedOut")
            }
        } else {
            libreAccountManager.setAccountType("accountUser_SignedOut")
        }
        // Clears the session and the stored account id. Unlike performSignOut, this method does
        // not first save the id under LAST_USER_LOGIN_ACCOUNT_ID.
        LibreSessionStore.setSession(null)
        libreAccountManager.setAccountId(null)
        // Stores false under LAST_USER_ACCOUNT_ID with apply, which updates the in-memory
        // preferences at once and writes to disk in the background. performSignOut uses commit
        // instead.
        Bootstrapper.sharedPreferences
            .edit()
            .putBoolean("LAST_USER_ACCOUNT_ID", false)
            .apply()
    }

    /**
     * Always clears agreements-completed first, even for None, so every clearAccountState call
     * leaves agreements incomplete. Example: PrivacyNotice clears the completed flag and the
     * privacy acceptance, while terms and phone-warnings acceptance keep their values; All clears
     * all three acceptances.
     */
    private fun resetAgreementFlags(agreementDisplayType: AgreementDisplayType) {
        libreAccountManager.setAgreementsAccepted(false)
        when (agreementDisplayType) {
            AgreementDisplayType.All -> {
                agreementsManager.setHasAcceptedTermsOfUse(false)
                agreementsManager.setHasAcceptedPrivacyNotice(false)
                agreementsManager.setHasAcceptedPhoneWarningsNotice(false)
                return
            }

            AgreementDisplayType.PrivacyNotice -> {
                agreementsManager.setHasAcceptedPrivacyNotice(false)
                return
            }

            AgreementDisplayType.PhoneWarningsNotice -> {
                agreementsManager.setHasAcceptedPhoneWarningsNotice(false)
                return
            }

            AgreementDisplayType.TermsOfUseNotice -> {
                agreementsManager.setHasAcceptedTermsOfUse(false)
                return
            }

            // None still cleared agreements-completed above. The resolve methods use it when they
            // send the user to sign-in without revoking any particular acceptance.
            AgreementDisplayType.None -> {
                return
            }
        }
    }

    /**
     * Reads through to agreementsManager on each access; nothing is cached here.
     */
    val phoneWarningsInfo: LabelingService.AgreementInfo?
        get() = agreementsManager.phoneWarningsInfo

    /**
     * Chooses the next agreements step from the phone warnings step, then sets the matching stage
     * and event. Signed-in users get navigateBack set first. Accountless signed-in users go to
     * research, then HIPAA, then privacy, while other signed-in users have HIPAA checked before
     * research. Signed-out users go to create account when an accountless request is pending;
     * otherwise they go to HIPAA, research or create account.
     */
    fun resolvePhoneWarningsFlow() {
        if (libreAccountManager.isSignedIn()) {
            agreementsManager.setNavigateBack(true)
            if (libreAccountManager.isAccountlessUser()) {
                // When the navigation target is NavigateCreateNewAccountPhoneWarnings, this method
                // does nothing further for a signed-in accountless user: no navigation and no
                // event, only the navigateBack flag set above.
                if (libreAccountManager.getNavigationTarget() != NavigationTarget.NavigateCreateNewAccountPhoneWarnings) {
                    // Accountless users see research ahead of HIPAA; the non-accountless branch
                    // below checks requiresAgreement first.
                    if (libreAccountManager.isResearchNoticeEnabled()) {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                        phoneWarningsLiveEvent.value =
                            PhoneWarningsEvent.PhoneWarningsResearchEvent
                    } else {
                        if (requiresAgreement()) {
                            startUpManager.navigate(NavigationDestination.NavigateAgreements)
                            agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                            phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsHipaaEvent
                        } else {
                            startUpManager.navigate(NavigationDestination.NavigateAgreements)
                            agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                            phoneWarningsLiveEvent.value =
                                PhoneWarningsEvent.PhoneWarningsPrivacyEvent
                        }
                    }
                }
            } else {
                // Non-accountless signed-in users: HIPAA, then research, then privacy.
                if (requiresAgreement()) {
                    startUpManager.navigate(NavigationDestination.NavigateAgreements)
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                    phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsHipaaEvent
                } else if (libreAccountManager.isResearchNoticeEnabled()) {
                    startUpManager.navigate(NavigationDestination.NavigateAgreements)
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                    phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsResearchEvent
                } else {
                    startUpManager.navigate(NavigationDestination.NavigateAgreements)
                    agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                    phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsPrivacyEvent
                }
            }
        } else {
            startUpManager.navigate(NavigationDestination.NavigateAgreements)
            // A pending accountless request is consumed here and routes to create account before
            // any HIPAA or research check.
            if (libreAccountManager.getAccountlessRequested() == true) {
                libreAccountManager.setAccountlessRequested(false)
                agreementsManager.setAgreementsStage(AgreementStage.NavigateCreateAnAccount)
                phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsCreateAccountEvent
            } else {
                if (requiresAgreement()) {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                    phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsHipaaEvent
                } else if (libreAccountManager.isResearchNoticeEnabled()) {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                    phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsResearchEvent
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateCreateAnAccount)
                    phoneWarningsLiveEvent.value = PhoneWarningsEvent.PhoneWarningsCreateAccountEvent
                }
            }
        }
    }

    /**
     * True when HIPAA is enabled and the user is either signed out, or signed in without a stored
     * acceptance of exactly true. Examples: enabled and signed out gives true whatever the
     * acceptance is; enabled, signed in and acceptance null gives true; enabled, signed in and
     * acceptance true gives false; disabled always gives false.
     */
    private fun requiresAgreement(): Boolean {
        return agreementsManager.isHipaaEnabled() && (!libreAccountManager.isSignedIn() || libreAccountManager.isSignedIn() && agreementsManager.getHasAcceptedHipaa() != true)
    }

    /**
     * In terms re-acceptance, this records terms as the last stage only when no last stage is
     * recorded yet, so a LastStage.NavigatePrivacyNotice left by resolvePrivacyNoticeBack is
     * preserved. Outside re-acceptance it resets LastStage to Idle. The display-terms flag set at
     * the end is read by resolveResearchFlow and resolvePrivacyNoticeBack when they decide whether
     * to route back to terms.
     */
    fun markTermsOfUseSeen() {
        if (sensorPhysicalData.getStage() == Stage.NavigateTermsOfUseNotice) {
            if (sensorPhysicalData.getLastStage() == LastStage.Idle) {
                sensorPhysicalData.setLastStage(LastStage.NavigateTermsOfUseNotice)
            }
        } else {
            sensorPhysicalData.setLastStage(LastStage.Idle)
        }
        agreementsManager.setDisplayTermsOfUseNotice(true)
    }

    /**
     * True only while the sensor stage marks terms re-acceptance.
     */
    val isTermsOfUseNavigating: Boolean
        get() = sensorPhysicalData.getStage() == Stage.NavigateTermsOfUseNotice

    /**
     * Changes only the agreements stage, with no navigation call and no event.
     */
    fun navigateToPrivacyNotice() {
        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
    }

    /**
     * Returns the research-link flag, which openPrivacyNotice sets and resolvePrivacyNoticeBack
     * clears.
     */
    val isDisplayResearchLink: Boolean
        get() = agreementsManager.getIsDisplayResearchLink()

    /**
     * postValue lets this run from any thread. TermsDismissEvent is emitted nowhere else in this
     * class.
     */
    fun emitTermsOfUseEvent() {
        termsOfUseAcceptanceLiveEvent.postValue(TermsOfUseEvent.TermsDismissEvent)
    }

    /**
     * isAccountConnected, hasAccountConnection and isAccountConnectionAvailable all return the
     * same libreAccountManager.isAccountConnected value.
     */
    val isAccountConnected: Boolean
        get() = libreAccountManager.isAccountLinked()

    val hasAccountConnection: Boolean
        get() = libreAccountManager.isAccountLinked()

    val isAccountConnectionAvailable: Boolean
        get() = libreAccountManager.isAccountLinked()

    val isSignedIn: Boolean
        get() = libreAccountManager.isSignedIn()

    /**
     * True only during terms re-acceptance while the terms update flag is still set.
     * acceptTermsOfUse and declineTermsOfUse clear that flag in their re-acceptance branches.
     */
    val isTermsOfUseUpdatePending: Boolean
        get() = sensorPhysicalData.getStage() == Stage.NavigateTermsOfUseNotice && agreementsManager.getIsTermsOfUseAgreementUpdate()

    /**
     * Same shape as the terms check, for phone warnings; phoneWarningsAccepted clears this update
     * flag.
     */
    val isPhoneWarningsUpdatePending: Boolean
        get() = sensorPhysicalData.getStage() == Stage.NavigatePhoneWarningsNotice && agreementsManager.getIsPhoneWarningsUpdate()

    /**
     * Outside privacy re-acceptance this is always true. Inside it, the value is true only when
     * LastStage is NavigateTermsOfUseNotice, which acceptTermsOfUse sets when it forwards to the
     * privacy notice. If resetPrivacyNotice instead found LastStage Idle, it records
     * NavigatePrivacyNotice, and the value becomes false.
     */
    val canReturnFromPrivacyNotice: Boolean
        get() = sensorPhysicalData.getStage() != Stage.NavigatePrivacyNotice || sensorPhysicalData.getLastStage() == LastStage.NavigateTermsOfUseNotice

    val isOutsidePhoneWarningsStage: Boolean
        get() = sensorPhysicalData.getStage() != Stage.NavigatePhoneWarningsNotice

    /**
     * Local teardown that runs after a remote sign-out emits. In order, it: logs the user out and
     * sets the signed-out account type; turns off accountless mode for a connected accountless
     * user; clears the alarms tour; saves the current account id; then clears the id, HIPAA
     * acceptance, stages and navigation target before sending the app to the landing screen.
     */
    private fun performSignOut() {
        libreAccountManager.setSignedIn(false)
        libreAccountManager.setAccountType("accountUser_SignedOut")
        if (libreAccountManager.isAccountLinked() && libreAccountManager.isAccountlessUser()) {
            libreAccountManager.setAccountLessUser(false)
            libreAccountManager.setAccountlessSetup(false)
            libreAccountManager.setAccountLessUser(false)
        }
        AlarmsTourManager.reset(null)
        // The account id has to be read before setAccountId(null) below. commit writes
        // synchronously, and a null id is stored as "", which submitHipaaInfo treats as no
        // previous login.
        val edit = Bootstrapper.sharedPreferences.edit()
        val s = libreAccountManager.accountId
        edit.putString("LAST_USER_LOGIN_ACCOUNT_ID", s ?: "").commit()
        libreAccountManager.setAccountId(null)
        // Clearing HIPAA acceptance makes requiresAgreement true again for the next signed-in user
        // whenever HIPAA is enabled.
        agreementsManager.setHasAcceptedHipaa(false)
        agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
        libreAccountManager.setNavigationTarget(NavigationTarget.PopGraph)
        // UpdateComplete ends any re-acceptance mode, so later accept and decline calls take the
        // normal onboarding branches.
        sensorPhysicalData.setStage(Stage.UpdateComplete)
        startUpManager.navigate(NavigationDestination.LandingScreen)
        applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
    }

    /**
     * Snapshots the stored HIPAA acceptance into HipaaInfo and posts it. The acceptance is read
     * when this method runs, not when observers receive the event, and postValue allows any
     * thread.
     */
    fun postHipaaInfo() {
        val hipaA = agreementsManager.getHasAcceptedHipaa()
        val helper = HipaaInfo(hipaA)
        hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaInfoAcceptedEvent(helper))
    }

    fun setLibreAccountFlag(isLibreAccount: Boolean) {
        libreAccountManager.setLibreAccountFlag(isLibreAccount)
    }

    /**
     * Resets the accountless answers for a new account creation and then picks the first
     * agreements step. runBlocking runs the body to completion on the calling thread before
     * returning. Routing: when an account is being created or is linked, go to privacy. Otherwise
     * go to research, then HIPAA, and finally either the account screen for a linked account or
     * phone warnings.
     */
    fun beginCreateAnAccount() {
        runBlocking {
            libreAccountManager.setAccountlessRequested(false)
            libreAccountManager.setLibreAccountSetup(true)
            libreAccountManager.setPrivacyAcceptedOnDevice(true)
            // Research consent, HIPAA and accountless phone-warnings answers are set to null here;
            // resetLibreAccountState sets the same values to false.
            libreAccountManager.setResearchAcceptedOnDevice(null)
            libreAccountManager.setHipaaAcceptedOnDevice(null)
            libreAccountManager.setPhoneWarningsAcceptedOnDevice(null)
            // isAccountlessSignedOut is the property defined further down, which reads
            // libreAccountManager on each access.
            if (libreAccountManager.isAccountCreationPending() || isAccountlessSignedOut) {
                agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                createAnAccountLiveEvent.postValue(
                    Event(
                        CreateAccountEvent.CreateAccountPrivacyEvent
                    )
                )
            } else {
                if (libreAccountManager.isResearchNoticeEnabled()) {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                    createAnAccountLiveEvent.postValue(
                        Event(
                            CreateAccountEvent.CreateAccountResearchEvent
                        )
                    )
                } else {
                    if (requiresAgreement()) {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                        createAnAccountLiveEvent.postValue(
                            Event(
                                CreateAccountEvent.CreateAccountHipaaEvent
                            )
                        )
                    } else {
                        if (libreAccountManager.isAccountlessSignedOut()) {
                            agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                            libreAccountManager.setNavigationTarget(NavigationTarget.NavigateCreateNewAccount)
                            startUpManager.navigate(NavigationDestination.NavigateAccount)
                            createAnAccountLiveEvent.postValue(
                                Event(
                                    CreateAccountEvent.CreateAccountNavigateEvent
                                )
                            )
                        } else {
                            agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                            createAnAccountLiveEvent.postValue(
                                Event(
                                    CreateAccountEvent.CreateAccountPhoneWarningsEvent
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the accountless request that phoneWarningsAccepted later consumes. When the user is
     * signed out and the request is true, accepting phone warnings switches the user to
     * accountless mode. Uses value, so call this on the main thread.
     */
    fun onCreateAccountAccepted() {
        libreAccountManager.setAccountlessRequested(true)
        agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
        createAnAccountLiveEvent.value = Event(CreateAccountEvent.CreateAccountPhoneWarningsEvent)
    }

    val createAnAccountEvent: LiveData<Event<CreateAccountEvent>> = createAnAccountLiveEvent

    /**
     * Exposed through a getter, but every access returns the same backing instance.
     */
    val hipaaInfo: LiveData<HipaaAcceptanceEvent>
        get() = hipaaAcceptanceLiveEvent

    /**
     * Writes the accountless request that phoneWarningsAccepted and resolvePhoneWarningsFlow read.
     * clearAccountless does the same as passing false.
     */
    fun setAccountless(isAccountless: Boolean) {
        libreAccountManager.setAccountlessRequested(isAccountless)
    }

    fun clearAccountless() {
        libreAccountManager.setAccountlessRequested(false)
    }

    /**
     * Keeps a signed-in user's research answer on the device while the account's consent update
     * runs; handleResearchConsent records it on the account once the update succeeds.
     */
    fun submitResearchChoice(accepted: Boolean) {
        libreAccountManager.setResearchAcceptedOnDevice(accepted)
    }

    fun setHipaaAccepted(hipaaAccepted: Boolean) {
        libreAccountManager.setHipaaAcceptedOnDevice(hipaaAccepted)
    }

    fun setLibreAccountSetup(accountSetup: Boolean) {
        libreAccountManager.setLibreAccountSetup(accountSetup)
    }

    fun setAccountGate(accountGate: Boolean) {
        libreAccountManager.setAccountGate(accountGate)
    }

    /**
     * Navigates first and then pops the agreements stage. The privacy back and decline paths use
     * it when the settings stage is active.
     */
    fun navigateToSensorResults() {
        startUpManager.navigate(NavigationDestination.NavigateSensorResults)
        agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
    }

    /**
     * Opens the agreements flow at the privacy notice stage and reports that on the create-account
     * stream as CreateAccountPrivacyEvent. Uses value, so call it on the main thread only.
     */
    fun showCreateAnAccount() {
        startUpManager.navigate(NavigationDestination.NavigateAgreements)
        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
        createAnAccountLiveEvent.value =
            Event(CreateAccountEvent.CreateAccountPrivacyEvent)
    }

    /**
     * Busy state of the create-account screen, which clears it when its view is set up.
     */
    var isLoading: Boolean = false
        private set

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    /**
     * Records on agreementsManager whether the last back press was already handled.
     */
    fun setBackPressedHandled(handled: Boolean) {
        agreementsManager.navigateBack = handled
    }

    /**
     * Back from the create-account step returns to the first agreements step, the terms of use,
     * reported as CreateAccountCancelEvent. Uses value, so call it on the main thread only.
     */
    fun onBackPressed() {
        agreementsManager.agreementsStage = AgreementStage.NavigateTermsOfUseNotice
        createAnAccountLiveEvent.value = Event(CreateAccountEvent.CreateAccountCancelEvent)
    }

    /**
     * Chooses where to go from the HIPAA step. Signed-in users get navigateBack set, and they go
     * to privacy when it is pending or flagged for display. A signed-in user whose setup is
     * finished and who has nothing pending is sent to sign-in with local state cleared. Signed-out
     * users go to research when it is available; otherwise a linked account goes to privacy and an
     * unlinked one to create account.
     */
    fun resolveHipaaFlow() {
        if (libreAccountManager.isSignedIn()) {
            agreementsManager.setNavigateBack(true)
            if (libreAccountManager.isAccountlessUser()) {
                if (libreAccountManager.isAccountlessSetupComplete()) {
                    // Either a pending privacy update on the account or the display flag set by
                    // resetPrivacyNotice is enough to show privacy.
                    if (libreAccountManager.isPrivacyPending() || agreementsManager.displayPrivacyNotice) {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                        hipaaAcceptanceLiveEvent.value =
                            HipaaAcceptanceEvent.HipaaPrivacyNoticeEvent
                    } else {
                        // Leaving for sign-in: clearAccountState(None) logs the user out locally
                        // and drops the session, but revokes no particular acceptance.
                        startUpManager.navigate(NavigationDestination.NavigateAccount)
                        agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                        libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                        clearAccountState(AgreementDisplayType.None)
                        hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaSignInEvent
                    }
                } else {
                    startUpManager.navigate(NavigationDestination.NavigateAgreements)
                    agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                    hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaPrivacyNoticeEvent
                }
            } else {
                if (libreAccountManager.isAccountSetupComplete()) {
                    // Non-accountless users with finished setup: research, then privacy, then
                    // terms of use; sign-in only when none of these apply.
                    if (libreAccountManager.isResearchNoticeEnabled()) {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                        hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaResearchEvent
                    } else if (libreAccountManager.isPrivacyPending() || agreementsManager.displayPrivacyNotice) {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                        hipaaAcceptanceLiveEvent.value =
                            HipaaAcceptanceEvent.HipaaPrivacyNoticeEvent
                    } else if (libreAccountManager.isTermsOfUsePending()) {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateTermsOfUseNotice)
                        hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaTermsOfUseEvent
                    } else {
                        startUpManager.navigate(NavigationDestination.NavigateAccount)
                        agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                        libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                        clearAccountState(AgreementDisplayType.None)
                        hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaSignInEvent
                    }
                } else {
                    // Setup not finished: research when available, otherwise privacy. Sign-in is
                    // never chosen in this branch.
                    startUpManager.navigate(NavigationDestination.NavigateAgreements)
                    if (libreAccountManager.isResearchNoticeEnabled()) {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                        hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaResearchEvent
                    } else {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                        hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaPrivacyNoticeEvent
                    }
                }
            }
        } else {
            // Signed-out users always navigate into the agreements flow. Linked accounts fall back
            // to privacy and unlinked ones to create account.
            startUpManager.navigate(NavigationDestination.NavigateAgreements)
            if (isAccountlessSignedOut) {
                if (libreAccountManager.isResearchNoticeEnabled()) {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                    hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaResearchEvent
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                    hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaPrivacyNoticeEvent
                }
            } else {
                if (libreAccountManager.isResearchNoticeEnabled()) {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                    hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaResearchEvent
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateCreateAnAccount)
                    hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaCreateAccountEvent
                }
            }
        }
    }

    /**
     * Stores the HIPAA answer and then routes. A linked account goes straight to account creation.
     * When the account gate is open: research if it should show; otherwise agreements are marked
     * complete, and the user goes to sensor results if there was no previous login and the user is
     * accountless, or to phone warnings if not. When the gate is closed, a signed-in user with
     * finished setup completes, and everyone else goes to phone warnings.
     */
    fun submitHipaaInfo(hipaaInfo: HipaaInfo) {
        libreAccountManager.setHipaaAcceptedOnDevice(hipaaInfo.accepted)
        if (isAccountlessSignedOut) {
            agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
            libreAccountManager.setNavigationTarget(NavigationTarget.NavigateCreateNewAccount)
            startUpManager.navigate(NavigationDestination.NavigateAccount)
            hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaNavigateAccountEvent
        } else {
            val accountGateOpen = libreAccountManager.isAccountGateOpen()
            if (accountGateOpen) {
                if (libreAccountManager.isResearchNoticeEnabled()) {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                    hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaResearchEvent)
                } else {
                    libreAccountManager.setAgreementsAccepted(true)
                    // A missing key yields the "" default, and isNullOrEmpty also covers null, so
                    // both count as no previous login. Example: performSignOut run with a null
                    // account id stores "", so an accountless user then skips phone warnings and
                    // lands on sensor results.
                    val string =
                        Bootstrapper.sharedPreferences.getString("LAST_USER_LOGIN_ACCOUNT_ID", "")
                    if (string.isNullOrEmpty() && libreAccountManager.isAccountlessUser()) {
                        agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                        startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                        hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaSensorResultsEvent)
                    } else {
                        // Agreements were already marked complete above, yet this path still
                        // routes through phone warnings.
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                        hipaaAcceptanceLiveEvent.value =
                            HipaaAcceptanceEvent.HipaaPhoneWarningsEvent
                    }
                }
            } else if (libreAccountManager.isSignedIn()) {
                if (libreAccountManager.isAccountSetupComplete()) {
                    libreAccountManager.setAgreementsAccepted(true)
                    agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                    startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                    hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaSensorResultsEvent)
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                    hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaPhoneWarningsEvent
                }
            } else {
                agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaPhoneWarningsEvent
            }
        }
    }

    /**
     * Read on each access. beginCreateAnAccount, resolveHipaaFlow, submitHipaaInfo and
     * resolveResearchFlow use it instead of calling libreAccountManager directly.
     */
    val isAccountlessSignedOut: Boolean
        get() = libreAccountManager.isAccountlessSignedOut()

    /**
     * Compares the main-activity stage held by tridentMainActivityManager. The privacy back and
     * decline paths use it to choose PrivacyTransitionEvent.
     */
    val isSettingsStage: Boolean
        get() = tridentMainActivityManager.tridentMainActivityStage == TridentMainActivityStage.NavigateSettings

    val isConnectedAppsStage: Boolean
        get() = tridentMainActivityManager.tridentMainActivityStage == TridentMainActivityStage.NavigateConnectedApps

    /**
     * Sets research consent, HIPAA and accountless phone warnings to false, where
     * beginCreateAnAccount sets them to null. It also clears the display-privacy and navigate-back
     * flags. Privacy acceptance is set to true in both methods.
     */
    fun resetLibreAccountState() {
        libreAccountManager.setPrivacyAcceptedOnDevice(true)
        libreAccountManager.setResearchAcceptedOnDevice(false)
        libreAccountManager.setHipaaAcceptedOnDevice(false)
        libreAccountManager.setPhoneWarningsAcceptedOnDevice(false)
        libreAccountManager.setAccountlessRequested(false)
        agreementsManager.setDisplayPrivacyNotice(false)
        agreementsManager.setNavigateBack(false)
    }

    /**
     * This method and the navigateTo methods that follow change only the agreements stage. Unlike
     * the resolve methods, they make no startUpManager.navigate call and emit no event.
     */
    fun navigateToCreateAnAccount() {
        agreementsManager.setAgreementsStage(AgreementStage.NavigateCreateAnAccount)
    }

    fun navigateToHipaaNotice() {
        agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
    }

    fun navigateToPhoneWarningsNotice() {
        agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
    }

    fun navigateToResearchNotice() {
        agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
    }

    fun navigateToTermsOfUseNotice() {
        agreementsManager.setAgreementsStage(AgreementStage.NavigateTermsOfUseNotice)
    }

    /**
     * Does for privacy what markTermsOfUseSeen does for terms with LastStage. The display-privacy
     * flag is set only when the research-link flag is off. As a result, a privacy notice opened
     * from research through openPrivacyNotice does not make resolveResearchFlow, resolveHipaaFlow
     * or acceptTermsOfUse route back to privacy.
     */
    fun resetPrivacyNotice() {
        if (sensorPhysicalData.getStage() == Stage.NavigatePrivacyNotice) {
            if (sensorPhysicalData.getLastStage() == LastStage.Idle) {
                sensorPhysicalData.setLastStage(LastStage.NavigatePrivacyNotice)
            }
        } else {
            sensorPhysicalData.setLastStage(LastStage.Idle)
        }
        if (!agreementsManager.getIsDisplayResearchLink()) {
            agreementsManager.setDisplayPrivacyNotice(true)
        }
    }

    /**
     * Chooses where to go from the research step; signed-in users get navigateBack set.
     * Accountless users with finished setup go to HIPAA, then to privacy if it is flagged, then to
     * sign-in; without finished setup they go to HIPAA or privacy. Other signed-in users with
     * finished setup go to privacy if flagged, then terms if flagged, then sign-in; without
     * finished setup they always go to privacy. Signed-out users go to privacy when an account is
     * being created or is linked, and to create account otherwise.
     */
    fun resolveResearchFlow() {
        if (libreAccountManager.isSignedIn()) {
            agreementsManager.setNavigateBack(true)
            if (libreAccountManager.isAccountlessUser()) {
                if (libreAccountManager.isAccountlessSetupComplete()) {
                    if (requiresAgreement()) {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                        researchAcceptanceLiveEvent.value = Event(ResearchEvent.ResearchHipaaEvent)
                    } else if (agreementsManager.getIsDisplayPrivacyNotice()) {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                        researchAcceptanceLiveEvent.value =
                            Event(ResearchEvent.ResearchPrivacyEvent)
                    } else {
                        startUpManager.navigate(NavigationDestination.NavigateAccount)
                        agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                        libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                        clearAccountState(AgreementDisplayType.None)
                        researchAcceptanceLiveEvent.value =
                            Event(ResearchEvent.ResearchSignInEvent)
                    }
                } else {
                    if (requiresAgreement()) {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                        researchAcceptanceLiveEvent.value = Event(ResearchEvent.ResearchHipaaEvent)
                    } else {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                        researchAcceptanceLiveEvent.value =
                            Event(ResearchEvent.ResearchPrivacyEvent)
                    }
                }
            } else {
                // Unlike the accountless branch above, this branch never checks HIPAA.
                if (libreAccountManager.isAccountSetupComplete()) {
                    if (agreementsManager.getIsDisplayPrivacyNotice()) {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                        researchAcceptanceLiveEvent.value =
                            Event(ResearchEvent.ResearchPrivacyEvent)
                    } else if (agreementsManager.getIsDisplayTermsOfUseNotice()) {
                        startUpManager.navigate(NavigationDestination.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateTermsOfUseNotice)
                        researchAcceptanceLiveEvent.value = Event(ResearchEvent.ResearchTermsEvent)
                    } else {
                        startUpManager.navigate(NavigationDestination.NavigateAccount)
                        agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                        libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                        clearAccountState(AgreementDisplayType.None)
                        researchAcceptanceLiveEvent.value =
                            Event(ResearchEvent.ResearchSignInEvent)
                    }
                } else {
                    startUpManager.navigate(NavigationDestination.NavigateAgreements)
                    agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                    researchAcceptanceLiveEvent.value = Event(ResearchEvent.ResearchPrivacyEvent)
                }
            }
        } else {
            if (libreAccountManager.isAccountCreationPending() || isAccountlessSignedOut) {
                startUpManager.navigate(NavigationDestination.NavigateAgreements)
                agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                researchAcceptanceLiveEvent.value = Event(ResearchEvent.ResearchPrivacyEvent)
            } else {
                startUpManager.navigate(NavigationDestination.NavigateAgreements)
                agreementsManager.setAgreementsStage(AgreementStage.NavigateCreateAnAccount)
                researchAcceptanceLiveEvent.value =
                    Event(ResearchEvent.ResearchCreateAccountEvent)
            }
        }
    }

    /**
     * Supplies the agreement info that agreementsManager exposes as privacyNoticeAgreementInfo.
     */
    val privacyNoticeInfo: LabelingService.AgreementInfo?
        get() = agreementsManager.privacyNoticeAgreementInfo

    val researchEvent: LiveData<Event<ResearchEvent>> = researchAcceptanceLiveEvent

    /**
     * Sets the research-link flag before switching to privacy. Because of it,
     * resolvePrivacyNoticeBack returns to research, and resetPrivacyNotice leaves the
     * display-privacy flag unset.
     */
    fun openPrivacyNotice() {
        agreementsManager.setIsDisplayResearchLink(true)
        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
        researchAcceptanceLiveEvent.value = Event(ResearchEvent.ResearchPrivacyEvent)
    }

    /**
     * Stores the research answer on the account when signed in, or in the accountless slot
     * otherwise, and then routes with postValue, so it can run on any thread. Signed-in
     * accountless users complete when their setup is finished and go to phone warnings otherwise.
     * Other signed-in users go to HIPAA, then completion, then phone warnings. Signed-out users go
     * to HIPAA first, then account creation when linked or phone warnings when not.
     */
    fun handleResearchConsent(accepted: Boolean) {
        if (libreAccountManager.isSignedIn()) {
            libreAccountManager.updateAccountConsent(accepted)
        } else {
            libreAccountManager.setResearchAcceptedOnDevice(accepted)
        }
        if (libreAccountManager.isSignedIn()) {
            if (libreAccountManager.isAccountlessUser()) {
                if (libreAccountManager.isAccountlessSetupComplete()) {
                    // Completion path: the stage is popped, agreements are marked complete, and
                    // navigation to sensor results happens before the event is posted.
                    agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                    libreAccountManager.setAgreementsAccepted(true)
                    startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                    researchAcceptanceLiveEvent.postValue(
                        Event(
                            ResearchEvent.ResearchAccountCreatedEvent
                        )
                    )
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                    researchAcceptanceLiveEvent.postValue(
                        Event(
                            ResearchEvent.ResearchPhoneWarningsEvent
                        )
                    )
                }
            } else {
                // Non-accountless signed-in users: HIPAA first, then completion if setup is
                // finished, otherwise phone warnings.
                if (requiresAgreement()) {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                    researchAcceptanceLiveEvent.postValue(
                        Event(
                            ResearchEvent.ResearchHipaaEvent
                        )
                    )
                } else if (libreAccountManager.isAccountSetupComplete()) {
                    agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                    libreAccountManager.setAgreementsAccepted(true)
                    startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                    researchAcceptanceLiveEvent.postValue(
                        Event(
                            ResearchEvent.ResearchAccountCreatedEvent
                        )
                    )
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                    researchAcceptanceLiveEvent.postValue(
                        Event(
                            ResearchEvent.ResearchPhoneWarningsEvent
                        )
                    )
                }
            }
        } else {
            // Signed-out users: HIPAA first. After that, a linked account moves to account
            // creation and an unlinked one to phone warnings.
            if (libreAccountManager.isAccountlessSignedOut()) {
                if (requiresAgreement()) {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                    researchAcceptanceLiveEvent.postValue(
                        Event(
                            ResearchEvent.ResearchHipaaEvent
                        )
                    )
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                    libreAccountManager.setNavigationTarget(NavigationTarget.NavigateCreateNewAccount)
                    startUpManager.navigate(NavigationDestination.NavigateAccount)
                    researchAcceptanceLiveEvent.postValue(
                        Event(
                            ResearchEvent.ResearchAccountEvent
                        )
                    )
                }
            } else {
                if (requiresAgreement()) {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                    researchAcceptanceLiveEvent.postValue(
                        Event(
                            ResearchEvent.ResearchHipaaEvent
                        )
                    )
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                    researchAcceptanceLiveEvent.postValue(
                        Event(
                            ResearchEvent.ResearchPhoneWarningsEvent
                        )
                    )
                }
            }
        }
    }

    val privacyNoticeEvent: LiveData<PrivacyNoticeEvent> = privacyNoticeAcceptanceLiveEvent

    /**
     * Records the acceptance and picks the next step. In privacy re-acceptance it either finishes
     * the update or continues to phone-warnings re-acceptance. Otherwise the order depends on
     * account kind: accountless signed-in users have HIPAA checked before research, other
     * signed-in users research before HIPAA, and both then complete or go to phone warnings
     * according to setup state. Signed-out users go on toward account creation.
     */
    fun acceptPrivacyNotice() {
        if (sensorPhysicalData.getStage() == Stage.NavigatePrivacyNotice) {
            agreementsManager.setHasAcceptedPrivacyNotice(true)
            agreementsManager.privacyNoticeAgreementUpdate = false
            // Diagnostic messages are built but not logged.
            { "LIB3-13137 userAcceptedPW ${agreementsManager.getHasAcceptedPhoneWarningsNotice()}" }
            { "LIB3-13137 accountlessAcceptedPW ${libreAccountManager.getPhoneWarningsAccepted()}" }
            { "LIB3-13137 phoneWarningsUpdate ${agreementsManager.getIsPhoneWarningsUpdate()}" }
            // The update completes only when no phone-warnings update is pending and the stored
            // acceptance is not explicitly false; null counts as accepted. Example: update false
            // with acceptance null goes to sensor results. Update false with acceptance false, or
            // update true, goes to phone-warnings re-acceptance.
            if (!agreementsManager.getIsPhoneWarningsUpdate() && (agreementsManager.getHasAcceptedPhoneWarningsNotice() == null || agreementsManager.getHasAcceptedPhoneWarningsNotice() != false)) {
                libreAccountManager.setAgreementsAccepted(true)
                sensorPhysicalData.setStage(Stage.UpdateComplete)
                agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                sensorPhysicalData.setLastStage(LastStage.Idle)
                startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                privacyNoticeAcceptanceLiveEvent.postValue(PrivacyNoticeEvent.PrivacyCompleteEvent)
            } else {
                agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                // Recording privacy as LastStage and moving the sensor stage to phone warnings
                // keeps the app in re-acceptance, so phoneWarningsAccepted will take its
                // re-acceptance branch next.
                sensorPhysicalData.setLastStage(LastStage.NavigatePrivacyNotice)
                sensorPhysicalData.setStage(Stage.NavigatePhoneWarningsNotice)
                privacyNoticeAcceptanceLiveEvent.postValue(
                    PrivacyNoticeEvent.PrivacyPhoneWarningsEvent
                )
            }
        } else {
            if (libreAccountManager.isSignedIn()) {
                agreementsManager.setHasAcceptedPrivacyNotice(true)
                agreementsManager.setIsPrivacyNoticeAgreementUpdate(false)
            } else {
                // Signed-out users also record the acceptance in the accountless slot.
                agreementsManager.setHasAcceptedPrivacyNotice(true)
                libreAccountManager.setPrivacyAcceptedOnDevice(true)
                agreementsManager.setIsPrivacyNoticeAgreementUpdate(false)
            }
            if (libreAccountManager.isSignedIn()) {
                // Accountless signed-in users: HIPAA, then research, then completion if
                // accountless setup is finished, otherwise phone warnings.
                if (libreAccountManager.isAccountlessUser()) {
                    if (requiresAgreement()) {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacyHipaaEvent
                        )
                    } else if (libreAccountManager.isResearchNoticeEnabled()) {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacyResearchEvent
                        )
                    } else if (libreAccountManager.isAccountlessSetupComplete()) {
                        agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                        libreAccountManager.setAgreementsAccepted(true)
                        startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacySensorResultsEvent
                        )
                    } else {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacyPhoneWarningsEvent
                        )
                    }
                } else {
                    // Other signed-in users: research first, then HIPAA, then completion or phone
                    // warnings according to account setup.
                    if (libreAccountManager.isResearchNoticeEnabled()) {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacyResearchEvent
                        )
                    } else if (requiresAgreement()) {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacyHipaaEvent
                        )
                    } else {
                        if (libreAccountManager.isAccountSetupComplete()) {
                            agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                            libreAccountManager.setAgreementsAccepted(true)
                            startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                            privacyNoticeAcceptanceLiveEvent.postValue(
                                PrivacyNoticeEvent.PrivacySensorResultsEvent
                            )
                        } else {
                            agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                            privacyNoticeAcceptanceLiveEvent.postValue(
                                PrivacyNoticeEvent.PrivacyPhoneWarningsEvent
                            )
                        }
                    }
                }
            } else {
                // A signed-out user with a linked account goes to research, then HIPAA, then
                // account creation. Without a linked account the user goes straight to create
                // account.
                if (libreAccountManager.isAccountlessSignedOut()) {
                    agreementsManager.setIsPrivacyNoticeAgreementUpdate(false)
                    if (libreAccountManager.isResearchNoticeEnabled()) {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacyResearchEvent
                        )
                    } else if (requiresAgreement()) {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacyHipaaEvent
                        )
                    } else {
                        agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                        libreAccountManager.setNavigationTarget(NavigationTarget.NavigateCreateNewAccount)
                        startUpManager.navigate(NavigationDestination.NavigateAccount)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacyAccountCreatedEvent
                        )
                    }
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateCreateAnAccount)
                    privacyNoticeAcceptanceLiveEvent.postValue(
                        PrivacyNoticeEvent.PrivacyAccountEvent
                    )
                }
            }
        }
    }

    /**
     * Supplies the agreement info that agreementsManager exposes as termsOfUseAgreementInfo.
     */
    val termsOfUseAgreementInfo: LabelingService.AgreementInfo?
        get() = agreementsManager.termsOfUseAgreementInfo

    /**
     * Handles leaving the privacy notice backwards, and the first matching case wins: linked
     * account, privacy re-acceptance, privacy opened from research, signed-in user, then
     * signed-out user. Signed-in users go back to terms when terms is flagged or setup is
     * unfinished, and to sign-in otherwise. An accountless user with unfinished setup is signed
     * out remotely first.
     */
    fun resolvePrivacyNoticeBack() {
        if (libreAccountManager.isAccountlessSignedOut()) {
            // From the settings stage the user returns to sensor results with
            // PrivacyTransitionEvent. Otherwise the navigation is the same but the event is
            // PrivacySensorResultsEvent.
            if (isSettingsStage) {
                navigateToSensorResults()
                privacyNoticeAcceptanceLiveEvent.value = PrivacyNoticeEvent.PrivacyTransitionEvent
            } else {
                agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                privacyNoticeAcceptanceLiveEvent.value =
                    PrivacyNoticeEvent.PrivacySensorResultsEvent
            }
        } else if (sensorPhysicalData.getStage() == Stage.NavigatePrivacyNotice) {
            // Stepping back from privacy to terms re-acceptance revokes both acceptances and
            // records privacy as LastStage. markTermsOfUseSeen keeps that LastStage because it is
            // not Idle.
            agreementsManager.setHasAcceptedTermsOfUse(false)
            agreementsManager.setHasAcceptedPrivacyNotice(false)
            sensorPhysicalData.setStage(Stage.NavigateTermsOfUseNotice)
            sensorPhysicalData.setLastStage(LastStage.NavigatePrivacyNotice)
            agreementsManager.setAgreementsStage(AgreementStage.NavigateTermsOfUseNotice)
            privacyNoticeAcceptanceLiveEvent.value =
                PrivacyNoticeEvent.PrivacyTermsOfUseEvent
        } else if (agreementsManager.getIsDisplayResearchLink()) {
            // The flag is cleared before returning to research, so a later back press from privacy
            // no longer goes to research.
            agreementsManager.setIsDisplayResearchLink(false)
            agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
            privacyNoticeAcceptanceLiveEvent.value = PrivacyNoticeEvent.PrivacyResearchEvent
        } else if (libreAccountManager.isSignedIn()) {
            agreementsManager.setNavigateBack(true)
            if (libreAccountManager.isAccountlessUser()) {
                if (libreAccountManager.isAccountlessSetupComplete()) {
                    startUpManager.navigate(NavigationDestination.NavigateAccount)
                    agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                    libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                    clearAccountState(AgreementDisplayType.PrivacyNotice)
                    privacyNoticeAcceptanceLiveEvent.value = PrivacyNoticeEvent.PrivacySignInEvent
                } else {
                    // Only this branch needs a coroutine, because collecting the sign-out flow
                    // suspends; the method returns before the event is set. performSignOut sets
                    // the account type to signed-out, and clearAccountState may then overwrite it
                    // with "accountless" when the account is connected and the gate is open.
                    viewModelScope.launch(Dispatchers.Main) {
                        val signOutSource = SignOutHandler(ServiceDirectory.INSTANCE).signOut()
                        signOutSource.collect {
                            startUpManager.navigate(NavigationDestination.NavigateAccount)
                            agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                            libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                            performSignOut()
                            clearAccountState(AgreementDisplayType.PrivacyNotice)
                            privacyNoticeAcceptanceLiveEvent.value =
                                PrivacyNoticeEvent.PrivacyRetryEvent
                        }
                    }
                }
            } else if (libreAccountManager.isAccountSetupComplete()) {
                if (agreementsManager.getIsDisplayTermsOfUseNotice()) {
                    startUpManager.navigate(NavigationDestination.NavigateAgreements)
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateTermsOfUseNotice)
                    privacyNoticeAcceptanceLiveEvent.value =
                        PrivacyNoticeEvent.PrivacyTermsOfUseEvent
                } else {
                    startUpManager.navigate(NavigationDestination.NavigateAccount)
                    agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                    libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                    clearAccountState(AgreementDisplayType.PrivacyNotice)
                    privacyNoticeAcceptanceLiveEvent.value = PrivacyNoticeEvent.PrivacySignInEvent
                }
            } else {
                // Signed in without finished setup: back to terms of use.
                startUpManager.navigate(NavigationDestination.NavigateAgreements)
                agreementsManager.setAgreementsStage(AgreementStage.NavigateTermsOfUseNotice)
                privacyNoticeAcceptanceLiveEvent.value =
                    PrivacyNoticeEvent.PrivacyTermsOfUseEvent
            }
        } else {
            // A signed-out accountless user leaves the agreements flow for sensor results; other
            // signed-out users go back to terms.
            if (libreAccountManager.isAccountlessUser()) {
                startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                libreAccountManager.setNavigationTarget(NavigationTarget.PopGraph)
                privacyNoticeAcceptanceLiveEvent.value =
                    PrivacyNoticeEvent.PrivacyCreateAccountEvent
            } else {
                startUpManager.navigate(NavigationDestination.NavigateAgreements)
                agreementsManager.setAgreementsStage(AgreementStage.NavigateTermsOfUseNotice)
                privacyNoticeAcceptanceLiveEvent.value =
                    PrivacyNoticeEvent.PrivacyTermsOfUseEvent
            }
        }
    }

    fun emitPrivacyNoticeEvent() {
        privacyNoticeAcceptanceLiveEvent.postValue(PrivacyNoticeEvent.PrivacyDismissEvent)
    }

    /**
     * True only during privacy re-acceptance while its update flag is still set.
     * acceptPrivacyNotice and declinePrivacyNotice clear that flag in this mode.
     */
    val isPrivacyNoticePending: Boolean
        get() = sensorPhysicalData.getStage() == Stage.NavigatePrivacyNotice && agreementsManager.getIsPrivacyNoticeAgreementUpdate()

    /**
     * Runs in a main-dispatcher coroutine, so the sign-out flows can be collected and LiveData set
     * with value. Privacy re-acceptance always signs out remotely. Signed-in users are logged out
     * locally, with a remote sign-out only for an accountless user whose setup is unfinished.
     * Signed-out users lose their accountless privacy acceptance and then either return to sensor
     * results when linked or go back to terms.
     */
    fun declinePrivacyNotice() {
        viewModelScope.launch(Dispatchers.Main) {
            if (sensorPhysicalData.getStage() == Stage.NavigatePrivacyNotice) {
                agreementsManager.setHasAcceptedPrivacyNotice(false)
                agreementsManager.setIsPrivacyNoticeAgreementUpdate(false)
                sensorPhysicalData.setLastStage(LastStage.Idle)
                SignOutHandler(ServiceDirectory.INSTANCE)
                    .signOut()
                    .collect {
                        // Same shape as the re-acceptance branch of declineTermsOfUse: teardown
                        // and the landing event happen only after the sign-out flow emits.
                        performSignOut()
                        privacyNoticeAcceptanceLiveEvent.value =
                            PrivacyNoticeEvent.PrivacyLandingEvent
                    }
            } else if (libreAccountManager.isSignedIn()) {
                agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                agreementsManager.setHasAcceptedPrivacyNotice(false)
                libreAccountManager.setAgreementsAccepted(false)
                if (libreAccountManager.isAccountlessUser()) {
                    // Accountless with finished setup: straight to sign-in, without going through
                    // the sign-out flow.
                    if (libreAccountManager.isAccountlessSetupComplete()) {
                        startUpManager.navigate(NavigationDestination.NavigateAccount)
                        libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                        clearAccountState(AgreementDisplayType.PrivacyNotice)
                        applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                        privacyNoticeAcceptanceLiveEvent.value =
                            PrivacyNoticeEvent.PrivacySignInEvent
                    } else {
                        // Accountless with unfinished setup: remote sign-out, then performSignOut
                        // and clearAccountState(PrivacyNotice). The latter may set the account
                        // type back to "accountless" when the account is connected and the gate is
                        // open.
                        SignOutHandler(ServiceDirectory.INSTANCE)
                            .signOut()
                            .collect {
                                performSignOut()
                                clearAccountState(AgreementDisplayType.PrivacyNotice)
                                privacyNoticeAcceptanceLiveEvent.value =
                                    PrivacyNoticeEvent.PrivacyLandingEvent
                            }
                    }
                } else if (libreAccountManager.isAccountSetupComplete()) {
                    // Finished setup, not accountless: local sign-out to the landing screen, with
                    // only the privacy acceptance revoked.
                    startUpManager.navigate(NavigationDestination.LandingScreen)
                    clearAccountState(AgreementDisplayType.PrivacyNotice)
                    applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                    privacyNoticeAcceptanceLiveEvent.value =
                        PrivacyNoticeEvent.PrivacyLandingEvent
                } else {
                    // Unfinished setup clears all three acceptances and the stored tokens, as
                    // declineTermsOfUse does.
                    startUpManager.navigate(NavigationDestination.LandingScreen)
                    clearAccountState(AgreementDisplayType.All)
                    libreAccountManager.getAccount()?.userToken = null
                    libreAccountManager.getAccount()?.refreshToken = null
                    applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                    privacyNoticeAcceptanceLiveEvent.value =
                        PrivacyNoticeEvent.PrivacyLandingEvent
                }
            } else {
                // A signed-out decline clears the account-setup flag and the accountless privacy
                // acceptance before routing.
                libreAccountManager.setLibreAccountSetup(false)
                libreAccountManager.setPrivacyAcceptedOnDevice(false)
                if (libreAccountManager.isAccountlessSignedOut()) {
                    if (isSettingsStage) {
                        navigateToSensorResults()
                        privacyNoticeAcceptanceLiveEvent.value =
                            PrivacyNoticeEvent.PrivacyTransitionEvent
                    } else {
                        agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                        startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                        privacyNoticeAcceptanceLiveEvent.value =
                            PrivacyNoticeEvent.PrivacySensorResultsEvent
                    }
                } else {
                    // Not linked: back to the terms of use step.
                    startUpManager.navigate(NavigationDestination.NavigateAgreements)
                    agreementsManager.setAgreementsStage(AgreementStage.NavigateTermsOfUseNotice)
                    privacyNoticeAcceptanceLiveEvent.value =
                        PrivacyNoticeEvent.PrivacyTermsOfUseEvent
                }
            }
        }
    }

    /**
     * Records terms acceptance and picks the next step. In terms re-acceptance, it moves to
     * privacy re-acceptance when privacy is not settled, then to phone-warnings re-acceptance when
     * those are not settled, and otherwise completes. Outside re-acceptance, signed-in users are
     * routed through privacy, HIPAA, research and phone warnings according to account kind and
     * setup; signed-out users always go to privacy.
     */
    fun acceptTermsOfUse() {
        if (sensorPhysicalData.getStage() == Stage.NavigateTermsOfUseNotice) {
            agreementsManager.setHasAcceptedTermsOfUse(true)
            agreementsManager.termsOfUseAgreementUpdate = false
            // Diagnostic messages are built but not logged.
            { "LIB3-13137 userAcceptedPW ${agreementsManager.getHasAcceptedPhoneWarningsNotice()}" }
            { "LIB3-13137 accountlessAcceptedPW ${libreAccountManager.getPhoneWarningsAccepted()}" }
            { "LIB3-13137 phoneWarningsUpdate ${agreementsManager.getIsPhoneWarningsUpdate()}" }
            // Privacy counts as settled only when no update is pending and the acceptance is
            // exactly true, so null sends the user to privacy. A null phone-warnings acceptance on
            // the next line, by contrast, counts as accepted. Example: privacy update false with
            // acceptance null leads to privacy re-acceptance.
            if (!agreementsManager.getIsPrivacyNoticeAgreementUpdate() && true == agreementsManager.getHasAcceptedPrivacyNotice()) {
                if (!agreementsManager.getIsPhoneWarningsUpdate() && (agreementsManager.getHasAcceptedPhoneWarningsNotice() == null || agreementsManager.getHasAcceptedPhoneWarningsNotice() != false)) {
                    libreAccountManager.setAgreementsAccepted(true)
                    sensorPhysicalData.setStage(Stage.UpdateComplete)
                    agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                    sensorPhysicalData.setLastStage(LastStage.Idle)
                    startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                    termsOfUseAcceptanceLiveEvent.postValue(TermsOfUseEvent.TermsCompleteEvent)
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                    sensorPhysicalData.setLastStage(LastStage.NavigateTermsOfUseNotice)
                    sensorPhysicalData.setStage(Stage.NavigatePhoneWarningsNotice)
                    termsOfUseAcceptanceLiveEvent.postValue(TermsOfUseEvent.TermsPhoneWarningsEvent)
                }
            } else {
                agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                // canReturnFromPrivacyNotice checks for LastStage NavigateTermsOfUseNotice before
                // allowing a back-out from privacy re-acceptance.
                sensorPhysicalData.setLastStage(LastStage.NavigateTermsOfUseNotice)
                sensorPhysicalData.setStage(Stage.NavigatePrivacyNotice)
                termsOfUseAcceptanceLiveEvent.postValue(TermsOfUseEvent.TermsPrivacyEvent)
            }
        } else {
            if (libreAccountManager.isSignedIn()) {
                // The signed-in acceptance flags are written later, from a coroutine queued on the
                // main dispatcher, not before the routing below reads state and posts its event.
                viewModelScope.launch(Dispatchers.Main) {
                    agreementsManager.setHasAcceptedTermsOfUse(true)
                    agreementsManager.setIsTermsOfUseAgreementUpdate(false)
                }
            } else {
                // Signed-out users record the acceptance only in the accountless slot.
                libreAccountManager.setTermsAcceptedOnDevice(true)
            }
            if (libreAccountManager.isSignedIn()) {
                if (libreAccountManager.isAccountlessUser()) {
                    // Every signed-in branch sends the user to privacy first when privacy is
                    // pending on the account or flagged for display.
                    if (libreAccountManager.isAccountlessSetupComplete()) {
                        if (!libreAccountManager.isPrivacyPending() && !agreementsManager.displayPrivacyNotice) {
                            // Accountless users have HIPAA checked before research; the
                            // non-accountless branches below check research first.
                            if (requiresAgreement()) {
                                agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                                termsOfUseAcceptanceLiveEvent.postValue(
                                    TermsOfUseEvent.TermsHipaaEvent
                                )
                            } else if (libreAccountManager.isResearchNoticeEnabled()) {
                                agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                                termsOfUseAcceptanceLiveEvent.postValue(
                                    TermsOfUseEvent.TermsResearchEvent
                                )
                            } else {
                                agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                                libreAccountManager.setAgreementsAccepted(true)
                                startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                                termsOfUseAcceptanceLiveEvent.postValue(
                                    TermsOfUseEvent.TermsSensorResultsEvent
                                )
                            }
                        } else {
                            agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                            termsOfUseAcceptanceLiveEvent.postValue(
                                TermsOfUseEvent.TermsPrivacyEvent
                            )
                        }
                    } else if (!libreAccountManager.isPrivacyPending() && !agreementsManager.displayPrivacyNotice) {
                        if (requiresAgreement()) {
                            agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                            termsOfUseAcceptanceLiveEvent.postValue(
                                TermsOfUseEvent.TermsHipaaEvent
                            )
                        } else if (libreAccountManager.isResearchNoticeEnabled()) {
                            agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                            termsOfUseAcceptanceLiveEvent.postValue(
                                TermsOfUseEvent.TermsResearchEvent
                            )
                        } else {
                            // Setup unfinished: the flow continues to phone warnings instead of
                            // completing.
                            agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                            termsOfUseAcceptanceLiveEvent.postValue(
                                TermsOfUseEvent.TermsPhoneWarningsEvent
                            )
                        }
                    } else {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                        termsOfUseAcceptanceLiveEvent.postValue(TermsOfUseEvent.TermsPrivacyEvent)
                    }
                } else if (libreAccountManager.isAccountSetupComplete()) {
                    if (!libreAccountManager.isPrivacyPending() && !agreementsManager.displayPrivacyNotice) {
                        if (libreAccountManager.isResearchNoticeEnabled()) {
                            agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                            termsOfUseAcceptanceLiveEvent.postValue(
                                TermsOfUseEvent.TermsResearchEvent
                            )
                        } else if (requiresAgreement()) {
                            agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                            termsOfUseAcceptanceLiveEvent.postValue(
                                TermsOfUseEvent.TermsHipaaEvent
                            )
                        } else {
                            agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
                            libreAccountManager.setAgreementsAccepted(true)
                            startUpManager.navigate(NavigationDestination.NavigateSensorResults)
                            termsOfUseAcceptanceLiveEvent.postValue(
                                TermsOfUseEvent.TermsSensorResultsEvent
                            )
                        }
                    } else {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                        termsOfUseAcceptanceLiveEvent.postValue(
                            TermsOfUseEvent.TermsPrivacyEvent
                        )
                    }
                } else if (!libreAccountManager.isPrivacyPending() && !agreementsManager.displayPrivacyNotice) {
                    if (libreAccountManager.isResearchNoticeEnabled()) {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateResearchNotice)
                        termsOfUseAcceptanceLiveEvent.postValue(
                            TermsOfUseEvent.TermsResearchEvent
                        )
                    } else if (requiresAgreement()) {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigateHIPAANotice)
                        termsOfUseAcceptanceLiveEvent.postValue(
                            TermsOfUseEvent.TermsHipaaEvent
                        )
                    } else {
                        agreementsManager.setAgreementsStage(AgreementStage.NavigatePhoneWarningsNotice)
                        termsOfUseAcceptanceLiveEvent.postValue(
                            TermsOfUseEvent.TermsPhoneWarningsEvent
                        )
                    }
                } else {
                    agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                    termsOfUseAcceptanceLiveEvent.postValue(TermsOfUseEvent.TermsPrivacyEvent)
                }
            } else {
                // Signed-out users always continue to privacy.
                startUpManager.navigate(NavigationDestination.NavigateAgreements)
                agreementsManager.setAgreementsStage(AgreementStage.NavigatePrivacyNotice)
                termsOfUseAcceptanceLiveEvent.postValue(TermsOfUseEvent.TermsPrivacyEvent)
            }
        }
    }

    /**
     * Does nothing during terms re-acceptance. Otherwise it sets navigateBack, pops the stage and
     * navigates to the account destination, then chooses a target. Signed-in users go to sign-in
     * after a local sign-out: an accountless user with unfinished setup is signed out remotely
     * first, and a non-accountless user with unfinished setup has all acceptances and tokens
     * cleared. Signed-out users go to country confirmation.
     */
    fun resolveTermsOfUseBack() {
        if (sensorPhysicalData.getStage() != Stage.NavigateTermsOfUseNotice) {
            agreementsManager.setNavigateBack(true)
            agreementsManager.setAgreementsStage(AgreementStage.PopGraph)
            startUpManager.navigate(NavigationDestination.NavigateAccount)
            if (libreAccountManager.isSignedIn()) {
                if (libreAccountManager.isAccountlessUser()) {
                    if (libreAccountManager.isAccountlessSetupComplete()) {
                        clearAccountState(AgreementDisplayType.TermsOfUseNotice)
                        libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                        termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.TermsSignInEvent
                    } else {
                        // The coroutine finishes after this method returns, so the account
                        // navigation above has already been issued before the sign-out completes.
                        viewModelScope.launch(Dispatchers.Main) {
                            val signOutSource = SignOutHandler(ServiceDirectory.INSTANCE).signOut()
                            signOutSource.collect {
                                performSignOut()
                                clearAccountState(AgreementDisplayType.TermsOfUseNotice)
                                libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                                termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.TermsSignInEvent
                            }
                        }
                    }
                } else if (libreAccountManager.isAccountSetupComplete()) {
                    clearAccountState(AgreementDisplayType.TermsOfUseNotice)
                    libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                    termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.TermsSignInEvent
                } else {
                    clearAccountState(AgreementDisplayType.All)
                    libreAccountManager.getAccount()?.userToken = null
                    libreAccountManager.getAccount()?.refreshToken = null
                    libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
                    termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.TermsSignInEvent
                }
            } else {
                // Never-signed-in users return to country confirmation, as in declineTermsOfUse.
                libreAccountManager.setNavigationTarget(NavigationTarget.NavigateCountryConfirmation)
                termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.TermsCountryEvent
            }
        }
    }

    /**
     * After navigating, clears the accountless request, so a later phone-warnings acceptance does
     * not switch the user to accountless, and asks agreementsManager to reset declined agreements.
     */
    fun navigateToAccount() {
        startUpManager.navigate(NavigationDestination.NavigateAccount)
        libreAccountManager.setAccountlessRequested(false)
        agreementsManager.resetDeclinedAgreements()
    }
}
