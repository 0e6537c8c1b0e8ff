/*
 * Decides which startup, agreement, account, tutorial or sensor screen comes next and publishes
 * the choice as a StartupUiState through a LiveData event. routeToCurrentStep reads the stored
 * destination from StartUpManager and hands it to one handler per destination. The handlers read
 * account, agreement, compatibility and sensor state kept in shared managers, often store a new
 * destination so a later pass resumes from there, and end by setting a single UI state. Config
 * loading and the upgrade path run on the IO dispatcher, post failures with postValue, and switch
 * back to Main before routing again, because the other handlers set the value directly.
 */
package com.renlalio.trident.app.ui.startup.viewModel

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.core.state.application.ApplicationStatus
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.services.labeling.BrazeConfigList
import com.renlalio.trident.app.services.labeling.DownloadBrazeConfig
import com.renlalio.trident.app.services.notificationReceivers.BrazeConfigReceiver
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.startup.adapter.WelcomePagerItem
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager.AgreementStage
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager.NavigationTarget
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigJsonResult
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.database.managers.AlarmConfigManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.repository.SensorBaseRepository
import com.freestylelibre3.app.es.R
import app.sensor.SensorApplyStageStore
import app.sensor.SensorApplyStageStore.Stage
import glucosereadingtour.GlucoseReadingTourManager
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateContinuousGlucoseReading
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateCurrentGlucoseReading
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateGlucoseBGColorTutorialFragment
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateGlucoseNonActionableTreatmentDecisions
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateGlucoseSensorDoesNotMatchTreatmentDecisions
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateGlucoseTrendArrow
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateVitaminCTutorial
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateWelcomeTutorialFragment
import app.units.UnitOfMeasureTourManager
import app.units.UnitOfMeasureTourManager.UnitOfMeasureTourStep.NavigateCarbohydratesTourFragment
import app.units.UnitOfMeasureTourManager.UnitOfMeasureTourStep.NavigateUnitOfMeasurementTutorialFixedFragment
import app.units.UnitOfMeasureTourManager.UnitOfMeasureTourStep.NavigateUnitOfMeasurementTutorialSelectFragment
import alarmstour.AlarmsTourManager
import alarmstour.AlarmsTourManager.AlarmsTourStep.NavigateDoNotDisturbFragment
import alarmstour.AlarmsTourManager.AlarmsTourStep.NavigateGlucoseAlarmsTutorial
import alarmstour.AlarmsTourManager.AlarmsTourStep.NavigatePhoneSettingsTutorial
import app.glucose2.AlarmType.highGlucose
import app.glucose2.AlarmType.lowGlucose
import compatibility.CompatibilityStatus
import braze.BrazeManager
import startup.StartUpManager
import startup.StartUpManager.Destination.AppUpgrade
import startup.StartUpManager.Destination.LandingScreen
import startup.StartUpManager.Destination.LoadingAppConfig
import startup.StartUpManager.Destination.NavigateAccount
import startup.StartUpManager.Destination.NavigateAgreements
import startup.StartUpManager.Destination.NavigateSensorResults
import startup.StartUpManager.Destination.NavigateTutorialAlarms
import startup.StartUpManager.Destination.NavigateTutorialGlucoseReading
import startup.StartUpManager.Destination.NavigateTutorialUnitOfMeasure

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import java.util.Locale

/**
 * Keeps little state of its own: the routing inputs and the stored destination live in shared
 * managers and singletons. Only the lazy glucose unit and the pager list belong to each instance.
 */
class StartupViewModel : ViewModel() {

    private var mBrazeManager: BrazeManager? = null

    /**
     * Resolved on first use, so ServiceDirectory.INSTANCE is not touched when the view model is
     * constructed; it supplies the application passed to config loading.
     */
    private val serviceDirectory: ServiceDirectory by lazy { ServiceDirectory.INSTANCE }
    /**
     * Every handler ends by writing one state here, and the screen sees it only through the
     * read-only startupUiEvents. Setting .value must happen on the main thread, which is why the
     * IO blocks below use postValue or switch to Dispatchers.Main.
     */
    private val startupUiLiveEvent = LiveEvent<StartupUiState>()
    private val agreementsManager = AgreementsManager
    /**
     * The bootstrapped account manager instance, fetched lazily. Several methods below also call
     * the same-named class directly for login, pending and onboarding checks, so both the instance
     * and the class-level calls feed the routing.
     */
    private val libreAccountManager by lazy { Bootstrapper.libreAccountManager }
    private val unitOfMeasureTourManager = UnitOfMeasureTourManager
    private val glucoseReadingTourManager = GlucoseReadingTourManager
    private val alarmsTourManager = AlarmsTourManager
    private val sharedPref = Bootstrapper.getSharedPreferences()

    // Dependencies required for starting on a home fragment of the application
    private val sensorEventUtil = Bootstrapper.getSensorEventUtil()

    private val applicationStateManager = Bootstrapper.getApplicationStateManager()
    /**
     * Read once: the lazy delegate caches the first result for the life of this view model, so a
     * unit stored afterwards is not seen. The safe cast yields null when the key is missing or
     * holds a non-String, and a null unit sends processNavigateSensorResults into the sign-out
     * reset.
     */
    private val userGlucoseUnit: String? by lazy {
        AppConfig.retrieveConfigurationForKey("UserGlucoseUnit") as? String
    }



    /**
     * One state per screen the observer can open; all are singleton objects except
     * WelcomePagerState, which carries the pager items to show.
     */
    sealed class StartupUiState {
        object ExitState : StartupUiState()
        object ErrorState : StartupUiState()
        object SignInErrorState : StartupUiState()
        object LoadingLabelingConfigState : StartupUiState()
        object FinishedState : StartupUiState()
        object ContinueState : StartupUiState()
        object CreateNewAccountState : StartupUiState()
        object PrivacyNoticeState : StartupUiState()
        object TermsOfUseNoticeState : StartupUiState()
        object ResearchNoticeState : StartupUiState()
        object AccountSignInState : StartupUiState()
        object CountryConfirmationState : StartupUiState()
        object CreateAccountState : StartupUiState()
        object TutorialCompletedState : StartupUiState()
        object LoadFailedState : StartupUiState()
        object PhoneWarningsNoticeState : StartupUiState()
        object HomeFragmentState : StartupUiState()
        object NewSensorApplyState : StartupUiState()
        object NewSensorScanState : StartupUiState()
        object NewSensorWarmupState : StartupUiState()
        object OSCompatibilityState : StartupUiState()
        object OSCompatibilityFragmentState : StartupUiState()
        object AppUpgradeMonitorStoppedState : StartupUiState()
        object TermsOfUseRequiredState : StartupUiState()
        object GlucoseAlarmsTutorialState : StartupUiState()
        object PhoneSettingsTutorialState : StartupUiState()
        object DoNotDisturbState : StartupUiState()
        object GlucoseBGColorTutorialState : StartupUiState()
        object ContinuousGlucoseReadingState : StartupUiState()
        object CurrentGlucoseReadingState : StartupUiState()
        object NonActionableTreatmentState : StartupUiState()
        object SensorMismatchTreatmentState : StartupUiState()
        object TrendArrowState : StartupUiState()
        object VitaminCTutorialState : StartupUiState()
        object WelcomeTutorialState : StartupUiState()
        object CarbohydratesTourState : StartupUiState()
        object UnitOfMeasurementTutorialFixedState : StartupUiState()
        object UnitOfMeasurementTutorialSelectState : StartupUiState()
        object AlarmsGraphState : StartupUiState()
        object HipaaAcceptanceState : StartupUiState()
        object AppTourWelcomeState : StartupUiState()
        object AlarmsTutorialState : StartupUiState()
        object GlucoseReadingWelcomeTutorialState : StartupUiState()
        object MyGlucoseTutorialState : StartupUiState()
        object FinishActivityState : StartupUiState()
        class WelcomePagerState(val welcomePagerDataSet: ArrayList<WelcomePagerItem>) : StartupUiState()
    }

    val startupUiEvents: LiveData<StartupUiState>
        get() = startupUiLiveEvent

    /**
     * Maps the stored destination to a handler. Not every destination reaches a handler with a
     * matching name: NavigateAccount passes through the OS compatibility check first,
     * NavigateAgreements runs the full account decision tree, and NavigateTutorialUnitOfMeasure
     * emits TutorialCompletedState directly rather than a unit-of-measure tour step. Most of the
     * handlers it reaches set the LiveData value directly, so call it on the main thread.
     */
    fun routeToCurrentStep() {
        when (StartUpManager.getDestination()) {
            NavigateAccount -> processNavigateOSCompatibility()
            AppUpgrade -> processAppUpgrade()
            NavigateAgreements -> processNavigateDefault()
            NavigateSensorResults -> processNavigateSensorResults()
            NavigateTutorialUnitOfMeasure -> processNavigateTutorialDone()
            NavigateTutorialGlucoseReading -> processNavigateGlucoseTour()
            NavigateTutorialAlarms -> processNavigateAlarmsTour()
            LoadingAppConfig -> loadLabelingConfig()
            LandingScreen -> processLandingScreen()
        }
    }

    /**
     * Same mapping as routeToCurrentStep without LoadingAppConfig and LandingScreen; for those two
     * destinations nothing is emitted, so no config load or landing screen can start from here.
     */
    fun routeToCurrentStepLimited() {
        when (StartUpManager.getDestination()) {
            NavigateAccount -> processNavigateOSCompatibility()
            AppUpgrade -> processAppUpgrade()
            NavigateAgreements -> processNavigateDefault()
            NavigateSensorResults -> processNavigateSensorResults()
            NavigateTutorialUnitOfMeasure -> processNavigateTutorialDone()
            NavigateTutorialGlucoseReading -> processNavigateGlucoseTour()
            NavigateTutorialAlarms -> processNavigateAlarmsTour()
            else -> {}
        }
    }

     /**
      * The agreements destination uses the same decision tree as account navigation.
      */
     private fun processNavigateDefault() {
         processAccountNavigation()
     }

    private fun processNavigateGlucoseTour() {
        // The screen follows whichever step the glucose tour manager currently reports.
        startupUiLiveEvent.value = getGlucoseTourState()
    }

     private fun processNavigateAlarmsTour() {
         startupUiLiveEvent.value = getAlarmsTourState()
     }

     private fun processNavigateTutorialDone() {
         // Emits the completion state without asking the tour manager; processAccountNavigation
         // stores this destination each time it emits TutorialCompletedState.
         startupUiLiveEvent.value = StartupUiState.TutorialCompletedState
     }

     /**
      * Translates the screen name chosen by getStartFragmentName into a state. Any name not
      * listed, including "newSensorApplyFragment" from getPostSetupFragment, falls to
      * NewSensorApplyState, so a name string changed on either side lands on the apply screen.
      */
     private fun getFragmentState(): StartupUiState {
        return when (getStartFragmentName()) {
            "privacyNoticeAcceptanceFragment" -> StartupUiState.PrivacyNoticeState
            "termsOfUseAcceptanceFragment" -> StartupUiState.TermsOfUseNoticeState
            "phoneWarningsNoticeAcceptanceFragment" -> StartupUiState.PhoneWarningsNoticeState
            "HOME_FRAGMENT" -> StartupUiState.HomeFragmentState
            "newSensorScanFragment" -> StartupUiState.NewSensorScanState
            "newSensorWarmupFragment" -> StartupUiState.NewSensorWarmupState
            else -> StartupUiState.NewSensorApplyState
        }
     }

     /**
      * Sets the three onboarding flags to the same value; callers pass true when onboarding
      * continues and false when it is finished or skipped.
      */
     private fun setOnboardingFlags(isOnboarding: Boolean) {
         libreAccountManager.setUnitOfMeasureOnboarding(isOnboarding)
         libreAccountManager.setGlucoseOnboarding(isOnboarding)
         libreAccountManager.setAlarmsOnboarding(isOnboarding)
     }

     /**
      * Any glucose-tour step not listed falls back to WelcomeTutorialState.
      */
     private fun getGlucoseTourState(): StartupUiState {
         return when (glucoseReadingTourManager.currentState()) {
             NavigateWelcomeTutorialFragment -> StartupUiState.WelcomeTutorialState
             NavigateCurrentGlucoseReading -> StartupUiState.CurrentGlucoseReadingState
             NavigateContinuousGlucoseReading -> StartupUiState.ContinuousGlucoseReadingState
             NavigateGlucoseTrendArrow -> StartupUiState.TrendArrowState
             NavigateGlucoseBGColorTutorialFragment -> StartupUiState.GlucoseBGColorTutorialState
             NavigateVitaminCTutorial -> StartupUiState.VitaminCTutorialState
             NavigateGlucoseSensorDoesNotMatchTreatmentDecisions -> StartupUiState.SensorMismatchTreatmentState
             NavigateGlucoseNonActionableTreatmentDecisions -> StartupUiState.NonActionableTreatmentState
             else -> StartupUiState.WelcomeTutorialState
         }
     }

     /**
      * Alarms-tour steps map one to one; any other step also falls back to WelcomeTutorialState,
      * the same fallback the glucose tour uses.
      */
     private fun getAlarmsTourState(): StartupUiState {
         return when (alarmsTourManager.currentState()) {
             NavigateGlucoseAlarmsTutorial -> StartupUiState.GlucoseAlarmsTutorialState
             NavigatePhoneSettingsTutorial -> StartupUiState.PhoneSettingsTutorialState
             NavigateDoNotDisturbFragment -> StartupUiState.DoNotDisturbState
             else -> StartupUiState.WelcomeTutorialState
         }
     }

    /**
     * Called only from processAccountNavigation when setup is needed and the destination is the
     * unit-of-measure tour; unlisted steps fall back to the select screen.
     */
    private fun getUnitOfMeasureTourState(): StartupUiState {
        return when (unitOfMeasureTourManager.currentState()) {
            NavigateUnitOfMeasurementTutorialSelectFragment -> StartupUiState.UnitOfMeasurementTutorialSelectState
            NavigateUnitOfMeasurementTutorialFixedFragment -> StartupUiState.UnitOfMeasurementTutorialFixedState
            NavigateCarbohydratesTourFragment -> StartupUiState.CarbohydratesTourState
            else -> StartupUiState.UnitOfMeasurementTutorialSelectState
        }
    }

    /**
     * Decides the screen after sensor results, starting with the blocking authorization check.
     * Unauthorized users go to the welcome pager if logged out or with a country, sign-in or
     * account-creation step pending, and are signed out if no glucose unit is stored. Otherwise
     * onboarding is switched on, and the privacy notice, the OS compatibility screen or the start
     * fragment follows. Authorized users get that onboarding setup only when logged out but
     * holding login info with nothing pending. Paths that do not return fall through to the shared
     * check at the bottom.
     */
    private fun processNavigateSensorResults() {
        if (!isAuthorizationCheckPassed()) {
            // The login check comes before the unit check, so a logged-out user with no unit sees
            // the pager instead of being reset.
            if (!LibreAccountManager.isLoggedIn()) {
                startupUiLiveEvent.value = StartupUiState.WelcomePagerState(welcomePagerDataSet)
                return
            }
            // Logged in but no stored unit: treated as incomplete setup and reset to a signed-out
            // state.
            if (userGlucoseUnit == null) {
                routeToCurrentStepLimitedSensorReset()
                return
            }
            if (LibreAccountManager.isCountryConfirmationPending() || LibreAccountManager.isSignInPending() ||
                LibreAccountManager.isAccountCreationPending()) {
                startupUiLiveEvent.value = StartupUiState.WelcomePagerState(welcomePagerDataSet)
                return
            }
            // Reaching here means logged in, unit stored and nothing pending, so all three tours
            // are switched to onboarding.
            LibreAccountManager.setUnitOfMeasureOnboarding(true)
            LibreAccountManager.setGlucoseOnboarding(true)
            LibreAccountManager.setAlarmsOnboarding(true)
            // Skips the OS compatibility screen when the check is off, no status has been saved,
            // or the main activity did not ask for it; the compatibility screen wins only when all
            // three hold. Example: check enabled, status saved, flag false goes to privacy or the
            // start fragment.
            if (!CompatibilityStatus.isCheckEnabled() ||
                CompatibilityStatus.getSavedStatus() == null ||
                !TridentMainActivityManager.startOSCompatibilityFragmentFromTridentMainActivity) {
                // Only an explicit false routes to the privacy notice; otherwise getFragmentState
                // chooses among the agreement-update, home and sensor screens.
                if (agreementsManager.hasAcceptedPrivacyNotice == false) {
                    startupUiLiveEvent.value = StartupUiState.PrivacyNoticeState
                    return
                }
                startupUiLiveEvent.value = getFragmentState()
                return
            }
            // Not returning here: the OS compatibility check below repeats this state
            startupUiLiveEvent.value = StartupUiState.OSCompatibilityFragmentState
        } else {
            // Authorized and logged in with a unit stored: no flags change here, and control falls
            // to the shared check below.
            if (LibreAccountManager.isLoggedIn()) {
                if (userGlucoseUnit == null) {
                    routeToCurrentStepLimitedSensorReset()
                    return
                }
            } else {
                // Authorized but logged out: a linked account without a unit is reset as in the
                // unauthorized case, but an unlinked account is not reset even with no unit.
                if (LibreAccountManager.isAccountLinked() && userGlucoseUnit == null) {
                    routeToCurrentStepLimitedSensorReset()
                    return
                }
                // Login info present and nothing pending repeats the onboarding setup of the
                // unauthorized branch. With no login info or a step pending, no flags change and
                // the bottom check decides.
                if (LibreAccountManager.getLoginInfo() != null && !LibreAccountManager.isCountryConfirmationPending() &&
                    !LibreAccountManager.isSignInPending() && !LibreAccountManager.isAccountCreationPending()) {
                    LibreAccountManager.setUnitOfMeasureOnboarding(true)
                    LibreAccountManager.setGlucoseOnboarding(true)
                    LibreAccountManager.setAlarmsOnboarding(true)
                    if (!CompatibilityStatus.isCheckEnabled() ||
                        CompatibilityStatus.getSavedStatus() == null ||
                        !TridentMainActivityManager.startOSCompatibilityFragmentFromTridentMainActivity) {
                        if (agreementsManager.hasAcceptedPrivacyNotice == false) {
                            startupUiLiveEvent.value = StartupUiState.PrivacyNoticeState
                            return
                        }
                        startupUiLiveEvent.value = getFragmentState()
                        return
                    }
                    startupUiLiveEvent.value = StartupUiState.OSCompatibilityFragmentState
                }
            }
        }
        // Shared tail for every path that did not return: the compatibility screen first, then an
        // explicitly declined privacy notice, then the start fragment. Example: authorized, logged
        // in, unit stored, check disabled, privacy accepted, sensor paired, no pairing pending and
        // no agreement update gives NewSensorApplyState via getPostSetupFragment.
        if (CompatibilityStatus.isCheckEnabled() &&
            CompatibilityStatus.getSavedStatus() != null &&
            TridentMainActivityManager.startOSCompatibilityFragmentFromTridentMainActivity) {
            startupUiLiveEvent.value = StartupUiState.OSCompatibilityFragmentState
            return
        } else if (agreementsManager.hasAcceptedPrivacyNotice == false) {
            startupUiLiveEvent.value = StartupUiState.PrivacyNoticeState
            return
        }
        startupUiLiveEvent.value = getFragmentState()
    }

    // Signs the user out and returns to the landing screen
    private fun routeToCurrentStepLimitedSensorReset() {
        // Onboarding and pending navigation are cleared before the sign-in state, so the next
        // routing pass sees neither an onboarding tour nor a pending navigation.
        LibreAccountManager.setUnitOfMeasureOnboarding(false)
        LibreAccountManager.setGlucoseOnboarding(false)
        LibreAccountManager.setAlarmsOnboarding(false)
        LibreAccountManager.setNavigationPending(false)
        // Drops the signed-in flag, the cached user token and the login info; when getAccount()
        // returns null, only the token step is skipped.
        libreAccountManager.setSignedIn(false)
        libreAccountManager.getAccount()?.userToken = null
        libreAccountManager.setLoginInfo(null)
        // The agreement stage and the navigation target are reset to PopGraph, and the sensor
        // apply stage to Idle, so the stage clauses in isTermsOfUseNoticeRequired and
        // isPhoneWarningsRequired no longer match.
        agreementsManager.agreementsStage = AgreementStage.PopGraph
        libreAccountManager.setNavigationTarget(NavigationTarget.PopGraph)
        SensorApplyStageStore.setStage(Stage.Idle)
        // commit() writes synchronously, so the value is stored before the sign-out event and
        // status change that follow.
        Bootstrapper.getSharedPreferences().edit().putBoolean("LAST_USER_ACCOUNT_ID", false).commit()
        LibreAccountManager.trackEvent("accountUser_SignedOut")
        // The destination is stored before the pager is emitted, so a later routeToCurrentStep
        // reaches processLandingScreen and shows the same pager.
        StartUpManager.setDestination(LandingScreen)
        applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
        startupUiLiveEvent.value = StartupUiState.WelcomePagerState(welcomePagerDataSet)
    }

    /**
     * Reached for the NavigateAccount destination. The two OS compatibility targets open the
     * compatibility screen; any other target goes through the full account decision tree.
     */
    private fun processNavigateOSCompatibility() {
        if (libreAccountManager.getNavigationTarget() == NavigationTarget.NavigateOSCompatibilityGetStarted ||
            libreAccountManager.getNavigationTarget() == NavigationTarget.NavigateOSCompatibilitySignIn) {
            startupUiLiveEvent.value = StartupUiState.OSCompatibilityState
        } else {
            processAccountNavigation()
        }
    }

    /**
     * Reloads the config for an upgrade on the IO dispatcher. Only success restores the
     * destination saved before the upgrade and resumes routing. Both failure kinds post
     * LoadFailedState and leave the destination at AppUpgrade, so isAppUpgrade stays true.
     */
    private fun processAppUpgrade() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {

                when (AppConfigSetup.loadConfig(serviceDirectory.application, true)) {
                    is AppConfigJsonResult.Success -> {
                        // Order matters: the destination is restored before routeToCurrentStep
                        // reads it. Example: a last destination of NavigateTutorialAlarms makes
                        // the later routing emit the current alarms-tour step.
                        StartUpManager.setDestination(StartUpManager.getLastDestination())
                        StartUpManager.setPendingDestination(null)
                        initBrazeMessaging()
                        logAlarmProperties()
                        // A stopped monitor gets its own state instead of resuming; the state is
                        // posted because this runs on IO.
                        if (!AlarmManager.getInstance().isMonitorRunning()) {
                            startupUiLiveEvent.postValue(StartupUiState.AppUpgradeMonitorStoppedState)
                        } else {
                            // routeToCurrentStep sets LiveData values directly, so it has to run
                            // on Main rather than inside this IO block.
                            withContext(Dispatchers.Main) { routeToCurrentStep() }
                        }
                    }
                    is AppConfigJsonResult.Failure -> {
                        startupUiLiveEvent.postValue(StartupUiState.LoadFailedState)
                    }
                    is AppConfigJsonResult.FailureRemote -> {
                        startupUiLiveEvent.postValue(StartupUiState.LoadFailedState)
                    }
                }
            }
        }
    }


    /**
     * firstOrNull keeps only the first config per alarm type and gives null when none exists. The
     * four values are sent as upper-cased text: true becomes TRUE, false becomes FALSE, and a
     * missing alarm or field becomes NULL, because toString on a null value yields "null".
     */
    private fun logAlarmProperties() {
        val lowGlucoseAlarm = AlarmConfigManager.getByAlarmType(lowGlucose.value).firstOrNull()
        val highGlucoseAlarm = AlarmConfigManager.getByAlarmType(highGlucose.value).firstOrNull()
        val lowGlucoseAlarmEnabled = lowGlucoseAlarm?.enabled
        val highGlucoseAlarmEnabled = highGlucoseAlarm?.enabled
        val lowGlucoseAlarmOverride = lowGlucoseAlarm?.overrideDND
        val highGlucoseAlarmOverride = highGlucoseAlarm?.overrideDND
        ServiceDirectory.INSTANCE.analyticsManager.property(Properties.Alarms.LowGlucoseAlarmSwitch.key,
            lowGlucoseAlarmEnabled.toString().uppercase(Locale.ROOT))
        ServiceDirectory.INSTANCE.analyticsManager.property(Properties.Alarms.LOW_GLUCOSE_ALARM_OVERRIDE.key,
            lowGlucoseAlarmOverride.toString().uppercase(Locale.ROOT))
        ServiceDirectory.INSTANCE.analyticsManager.property(Properties.Alarms.HighGlucoseAlarmSwitch.key,
            highGlucoseAlarmEnabled.toString().uppercase(Locale.ROOT))
        ServiceDirectory.INSTANCE.analyticsManager.property(Properties.Alarms.HIGH_GLUCOSE_ALARM_OVERRIDE.key,
            highGlucoseAlarmOverride.toString().uppercase(Locale.ROOT))
    }

    /**
     * Shows the loading state at once on the caller's thread, then works on IO. If configuration
     * is already stored, routing resumes through updateLandingState. Otherwise the destination is
     * LoadingAppConfig during the load; success moves it to LandingScreen and routes, which ends
     * in processLandingScreen and the welcome pager. Failures post LoadFailedState and leave the
     * destination at LoadingAppConfig.
     */
    private fun loadLabelingConfig() {
        startupUiLiveEvent.value  = StartupUiState.LoadingLabelingConfigState
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Any stored entry counts as a loaded configuration; no particular key is checked.
                if (AppConfig.retrieveAllConfiguration(true).isEmpty().not()) {
                    withContext(Dispatchers.Main) { updateLandingState() }
                } else {
                    StartUpManager.setDestination(LoadingAppConfig)
                    when (AppConfigSetup.loadConfig(serviceDirectory.application, false)) {
                        is AppConfigJsonResult.Success -> {
                            initBrazeMessaging()
                            StartUpManager.setDestination(LandingScreen)
                            // Agreement configuration is initialized only after a successful load,
                            // and before the routing pass that follows.
                            AgreementsManager.initConfiguration()
                            withContext(Dispatchers.Main) { routeToCurrentStep() }
                        }
                        is AppConfigJsonResult.Failure -> {
                            startupUiLiveEvent.postValue(StartupUiState.LoadFailedState)
                        }
                        is AppConfigJsonResult.FailureRemote -> {
                            startupUiLiveEvent.postValue(StartupUiState.LoadFailedState)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the value on Main, where setting it directly is allowed.
     */
    private fun processLandingScreen() {
        viewModelScope.launch(Dispatchers.Main) {
            startupUiLiveEvent.value = StartupUiState.WelcomePagerState(welcomePagerDataSet)
        }
    }

    /**
     * Keeps the stored destination if there is one and stores LandingScreen otherwise, then forces
     * LandingScreen when the user is neither signed in nor linked, whatever was stored. Example: a
     * stored NavigateAgreements with no sign-in and no link routes to the welcome pager; with a
     * linked account it reruns the agreements tree.
     */
    private fun updateLandingState() {
        StartUpManager.getDestinationOrNull()?.let {
            StartUpManager.setDestination(it)
        } ?: run {
            StartUpManager.setDestination(LandingScreen)
        }
        if (libreAccountManager.isSignedIn().not() && libreAccountManager.isAccountLinked().not()) {
            StartUpManager.setDestination(LandingScreen)
        }
        routeToCurrentStep()
    }

    /**
     * Central decision tree: it computes one next state and assigns it once at the end. It splits
     * on account state in this order: signed in, account linked, a sign-in result with neither,
     * and no account at all. Most branches also store a destination with StartUpManager so that a
     * later routeToCurrentStep resumes at the matching step. Several clear one-shot flags, such as
     * the sign-in result and navigateBack, as they use them.
     */
    private fun processAccountNavigation() {
        val nextUiState = if (libreAccountManager.isSignedIn()) {
            // A fresh sign-in result is consumed by resetting it to false. The agreements are then
            // recorded as accepted with no updates pending, before the onboarding choice.
            if (libreAccountManager.getSignInResult() == true) {
                libreAccountManager.setSignInResult(false)
                agreementsManager.hasAcceptedTermsOfUse = true
                agreementsManager.termsOfUseAgreementUpdate = false
                agreementsManager.hasAcceptedPrivacyNotice = true
                agreementsManager.privacyNoticeAgreementUpdate = false
                libreAccountManager.setOnboardingComplete(libreAccountManager.isOnboardingComplete())
                agreementsManager.setHasAcceptedHipaaIfEnabled(libreAccountManager.getTermsAcceptedOnDevice())
                agreementsManager.hasAcceptedPhoneWarningsNotice = true
                agreementsManager.phoneWarningsUpdate =false
                libreAccountManager.setNavigationPending(true)
                // Onboarding that is already complete, or no onboarding at all, ends the tours and
                // stores NavigateTutorialUnitOfMeasure with TutorialCompletedState; only
                // unfinished onboarding keeps the flags on and picks the start fragment.
                if (libreAccountManager.isOnboarding()) {
                    if (libreAccountManager.isOnboardingComplete()) {
                        setOnboardingFlags(false)
                        StartUpManager.setDestination(NavigateTutorialUnitOfMeasure)
                        StartupUiState.TutorialCompletedState
                    } else {
                        setOnboardingFlags(true)
                        getFragmentState()
                    }
                } else {
                    setOnboardingFlags(false)
                    StartUpManager.setDestination(NavigateTutorialUnitOfMeasure)
                    StartupUiState.TutorialCompletedState
                }
            } else {
                // Signed in with no setup needed: the agreements destination is stored and the
                // first required notice is shown.
                if (!libreAccountManager.isSetupNeeded()) {
                    StartUpManager.setDestination(NavigateAgreements)
                    // navigateBack is one-shot: it is cleared, the notices are hidden and the user
                    // goes back to account sign-in. The terms notice stays visible when onboarding
                    // or an account flow is active.
                    if (agreementsManager.navigateBack) {
                        agreementsManager.navigateBack = false
                        if (!libreAccountManager.isOnboarding() && !libreAccountManager.isAccountFlowActive()) {
                            agreementsManager.displayTermsOfUseNotice = false
                        }
                        agreementsManager.displayPrivacyNotice = false
                        agreementsManager.agreementsStage = AgreementStage.PopGraph
                        StartUpManager.setDestination(NavigateAccount)
                        StartupUiState.AccountSignInState
                    } else {
                        // The first true check wins, so the order sets notice priority: terms,
                        // then privacy, then research, then phone warnings. Example: terms not
                        // required but privacy pending gives PrivacyNoticeState even if phone
                        // warnings are also required. With none required, the stage is popped and
                        // sign-in follows.
                        when {
                            isTermsOfUseNoticeRequired() -> {
                                agreementsManager.termsOfUseAgreementUpdate = true
                                agreementsManager.agreementsStage = AgreementStage.NavigateTermsOfUseNotice
                                StartupUiState.TermsOfUseNoticeState
                            }
                            libreAccountManager.isPrivacyPending() -> {
                            agreementsManager.privacyNoticeAgreementUpdate = true
                            agreementsManager.agreementsStage = AgreementStage.NavigatePrivacyNotice
                            StartupUiState.PrivacyNoticeState
                        }
                            isResearchNoticeRequired() -> {
                                agreementsManager.agreementsStage = AgreementStage.NavigateResearchNotice
                                StartupUiState.ResearchNoticeState
                            }
                            isPhoneWarningsRequired() -> {
                                agreementsManager.phoneWarningsUpdate = true
                                agreementsManager.agreementsStage = AgreementStage.NavigatePhoneWarningsNotice
                                StartupUiState.PhoneWarningsNoticeState
                            }
                            else -> {
                                agreementsManager.agreementsStage = AgreementStage.PopGraph
                                StartUpManager.setDestination(NavigateAccount)
                                StartupUiState.AccountSignInState
                            }
                        }
                    }
                } else {
                    // Setup needed: an agreements destination always means phone warnings here;
                    // otherwise a stored tour destination shows that tour's current step.
                    if (StartUpManager.getDestination() == NavigateAgreements) {
                        agreementsManager.phoneWarningsUpdate = true
                        agreementsManager.agreementsStage = AgreementStage.NavigatePhoneWarningsNotice
                        StartupUiState.PhoneWarningsNoticeState
                    } else {
                        when (StartUpManager.getDestination()) {
                            NavigateTutorialUnitOfMeasure -> {
                                getUnitOfMeasureTourState()
                            }
                            NavigateTutorialGlucoseReading -> {
                                getGlucoseTourState()
                            }
                            else -> {
                                // Other destinations pop the agreements stage. During onboarding,
                                // an active account flow goes to sensor results and the start
                                // fragment, and anything else goes to the completed tutorial.
                                // Outside onboarding, a pending country confirmation makes the
                                // same choice.
                                agreementsManager.agreementsStage = AgreementStage.PopGraph
                                if (libreAccountManager.isOnboarding()) {
                                    if (libreAccountManager.isAccountFlowActive()) {
                                        StartUpManager.setDestination(NavigateSensorResults)
                                        getFragmentState()
                                    } else {
                                        StartUpManager.setDestination(NavigateTutorialUnitOfMeasure)
                                        StartupUiState.TutorialCompletedState
                                    }
                                } else {
                                    if (libreAccountManager.isCountryConfirmationPending()) {
                                        StartUpManager.setDestination(NavigateSensorResults)
                                        getFragmentState()
                                    } else {
                                        StartUpManager.setDestination(NavigateTutorialUnitOfMeasure)
                                        StartupUiState.TutorialCompletedState
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (libreAccountManager.isAccountLinked()) {
            // Linked but not signed in. With a sign-in result, privacy comes first unless it is
            // not pending, not explicitly declined and not the current stage; after that come the
            // research notice, then terms required, then account creation.
            if (libreAccountManager.getSignInResult() == true) {
                if (!libreAccountManager.isPrivacyPending() && agreementsManager.hasAcceptedPrivacyNotice != false &&
                    agreementsManager.agreementsStage != AgreementStage.NavigatePrivacyNotice) {
                    if (libreAccountManager.isResearchNoticeEnabled()) {
                        StartupUiState.ResearchNoticeState
                    } else if (isTermsOfUseRequired()) {
                        StartupUiState.TermsOfUseRequiredState
                    } else {
                        StartupUiState.CreateNewAccountState
                    }
                } else {
                    StartupUiState.PrivacyNoticeState
                }
            } else {
                // No sign-in result: resumes from the stored destination, using the agreement
                // stage or the navigation target to pick the screen. Unmatched cases fall back to
                // account creation, the start fragment, or the pager when the destination is the
                // landing screen.
                if (StartUpManager.getDestination() == NavigateAgreements) {
                    when (agreementsManager.agreementsStage) {
                        AgreementStage.NavigateTermsOfUseNotice -> {
                            StartupUiState.TermsOfUseNoticeState
                        }
                        AgreementStage.NavigatePrivacyNotice -> {
                            StartupUiState.PrivacyNoticeState
                        }
                        AgreementStage.NavigatePhoneWarningsNotice -> {
                            StartupUiState.PhoneWarningsNoticeState
                        }
                        else -> {
                            StartupUiState.CreateAccountState
                        }
                    }
                } else if (StartUpManager.getDestination() == NavigateAccount) {
                    when (libreAccountManager.getNavigationTarget()) {
                        NavigationTarget.NavigateSignIn -> {
                            StartupUiState.AccountSignInState
                        }
                        NavigationTarget.NavigateCountryConfirmation -> {
                            StartupUiState.CountryConfirmationState
                        }
                        else -> {
                            getFragmentState()
                        }
                    }
                } else {
                    if (StartUpManager.getDestination() == LandingScreen) {
                        StartupUiState.WelcomePagerState(welcomePagerDataSet)
                    } else {
                        getFragmentState()
                    }
                }
            }
        } else if (libreAccountManager.getSignInResult() == true) {
            // A sign-in result with neither sign-in nor link: unless the user is headed to create
            // a new account, every on-device acceptance is cleared, the stages are popped, the
            // result is consumed and the flow restarts on landing.
            if (libreAccountManager.getNavigationTarget() == NavigationTarget.NavigateCreateNewAccount) {
                StartupUiState.CreateNewAccountState
            } else {
                libreAccountManager.setSignInResult(false)
                libreAccountManager.setTermsAcceptedOnDevice(false)
                libreAccountManager.setPrivacyAcceptedOnDevice(false)
                libreAccountManager.setPhoneWarningsAcceptedOnDevice(false)
                libreAccountManager.setResearchAcceptedOnDevice(false)
                libreAccountManager.setHipaaAcceptedOnDevice(false)
                libreAccountManager.setNavigationTarget(NavigationTarget.PopGraph)
                agreementsManager.agreementsStage = AgreementStage.PopGraph
                StartUpManager.setDestination(LandingScreen)
                StartupUiState.WelcomePagerState(welcomePagerDataSet)
            }
        } else {
            // No account state at all: only an agreements or account destination with a matching
            // stage or target keeps its screen, and every other case stores LandingScreen and
            // shows the pager. Example: destination NavigateAccount with target NavigateSignIn
            // gives the pager, not sign-in.
            if (StartUpManager.getDestination() == NavigateAgreements) {
                when (agreementsManager.agreementsStage) {
                    AgreementStage.NavigateTermsOfUseNotice -> {
                        StartupUiState.TermsOfUseNoticeState
                    }
                    AgreementStage.NavigatePrivacyNotice -> {
                        StartupUiState.PrivacyNoticeState
                    }
                    AgreementStage.NavigateCreateAnAccount -> {
                        StartupUiState.CreateAccountState
                    }
                    else -> {
                        StartUpManager.setDestination(LandingScreen)
                        StartupUiState.WelcomePagerState(welcomePagerDataSet)
                    }
                }
            } else if (StartUpManager.getDestination() == NavigateAccount) {
                if (libreAccountManager.getNavigationTarget() == NavigationTarget.NavigateCountryConfirmation) {
                    StartupUiState.CountryConfirmationState
                } else {
                    StartUpManager.setDestination(LandingScreen)
                    StartupUiState.WelcomePagerState(welcomePagerDataSet)
                }
            } else {
                StartUpManager.setDestination(LandingScreen)
                StartupUiState.WelcomePagerState(welcomePagerDataSet)
            }
        }
        // Single assignment for every branch above; it runs on the caller's thread, so callers
        // must be on Main.
        startupUiLiveEvent.value = nextUiState
    }

    /**
     * Stores the account destination and the sign-in target before emitting, so both are in place
     * for the next routing pass. With the compatibility check enabled, the compatibility screen
     * opens first. The analytics event is sent either way.
     */
    fun onSignInClicked() {

        StartUpManager.setDestination(NavigateAccount)
        libreAccountManager.setStartedFromSignIn(false)
        libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
        if (CompatibilityStatus.isCheckEnabled()) {
            startupUiLiveEvent.value = StartupUiState.OSCompatibilityState
        } else {
            startupUiLiveEvent.value = StartupUiState.AccountSignInState
        }
        sendLandingEvent("buttonPressSignin", "splash_sign_in")
    }

    /**
     * Sets the started-from-sign-in flag to true, where onSignInClicked sets false. With the
     * compatibility check enabled, the target is NavigateSignIn and the compatibility screen
     * opens; otherwise the target is country confirmation and that screen opens directly.
     */
    fun onGetStartedClicked() {
        StartUpManager.setDestination(NavigateAccount)
        libreAccountManager.setStartedFromSignIn(true)
        if (CompatibilityStatus.isCheckEnabled()) {
            libreAccountManager.setNavigationTarget(NavigationTarget.NavigateSignIn)
            startupUiLiveEvent.value = StartupUiState.OSCompatibilityState
        } else {
            libreAccountManager.setNavigationTarget(NavigationTarget.NavigateCountryConfirmation)
            startupUiLiveEvent.value = StartupUiState.CountryConfirmationState
        }
        sendLandingEvent("buttonPressGetStarted", "splash_get_started")
    }

    /**
     * Re-initializes the agreement configuration, the same call loadLabelingConfig makes after a
     * successful load.
     */
    fun resetAgreements() {
        AgreementsManager.initConfiguration()
    }

    /**
     * True while the stored destination is AppUpgrade; processAppUpgrade changes it only after a
     * successful reload.
     */
    fun isAppUpgrade(): Boolean {
        return StartUpManager.getDestination() == AppUpgrade
    }

    /**
     * Sends one analytics event named by page, with module always "landing" and the given action.
     */
    private fun sendLandingEvent(action: String, page: String) {
        Bundle().apply {
            putString("module", "landing")
            putString("action", action)
        }.also { bundle ->
            ServiceDirectory.INSTANCE.analyticsManager.event(page, bundle)
        }
    }

    /**
     * Picks the start screen name, and the first matching condition wins. A pending pairing with
     * no sensor active now comes first; then a paired sensor uses the agreement-update screens.
     * Then a stored active sensor gives newSensorWarmupFragment when the repository reports an
     * active sensor and HOME_FRAGMENT otherwise, and a signed-in pending pairing gives scan.
     * Example: a paired sensor with a pending pairing and no active sensor yields
     * newSensorScanFragment.
     */
    fun getStartFragmentName(): String {
        return when {
            libreAccountManager.isSensorPairingPending() && !Bootstrapper.isSensorActiveNow() -> {
                "newSensorScanFragment"
            }
            sensorEventUtil.isSensorPaired() -> {
                getPostSetupFragment()
            }
            SensorEntityManager.getActiveSensor() != null -> {
                if (SensorBaseRepository.hasActiveSensor()) "newSensorWarmupFragment" else "HOME_FRAGMENT"
            }
            libreAccountManager.isSignedIn() && libreAccountManager.isSensorPairingPending() -> {
                "newSensorScanFragment"
            }

            else -> getPostSetupFragment()
        }
    }

    /**
     * Defaults to the apply screen. Only the first true flag is checked, in the order phone
     * warnings, privacy, terms, so a privacy update while signed out keeps the default and never
     * reaches the terms check. Example: privacy and terms updates both set while signed out
     * returns newSensorApplyFragment.
     */
    private fun getPostSetupFragment(): String {
        var startupScreen = "newSensorApplyFragment"
        when {
            agreementsManager.phoneWarningsUpdate -> {
                startupScreen = "phoneWarningsNoticeAcceptanceFragment"
            }
            agreementsManager.privacyNoticeAgreementUpdate -> {
                if (libreAccountManager.isSignedIn()) {
                    startupScreen = "privacyNoticeAcceptanceFragment"
                }
            }
            agreementsManager.termsOfUseAgreementUpdate -> {
                startupScreen = "termsOfUseAcceptanceFragment"
            }
        }
        return startupScreen
    }

    /**
     * True only when agreementsManager.isHipaaEnabled() holds, the user is not signed in, and the
     * device acceptance is not true; the != true test treats anything else, including null, as not
     * accepted.
     */
    private fun isTermsOfUseRequired(): Boolean {
        return agreementsManager.isHipaaEnabled() && !libreAccountManager.isSignedIn() && libreAccountManager.getTermsAcceptedOnDevice() != true
    }

    /**
     * && binds tighter than ||, so this is true in three cases. The sensor stage is at the terms
     * notice and terms are unaccepted or done; or the user is signed in with terms unaccepted or
     * done and is not both onboarding and in an account flow; or the user is not signed in.
     * Example: signed in, terms accepted, not done, stage Idle gives false.
     */
    private fun isTermsOfUseNoticeRequired(): Boolean {
        return (SensorApplyStageStore.getStage() == Stage.NavigateTermsOfUseNotice
            && (agreementsManager.hasAcceptedTermsOfUse != true || libreAccountManager.isTermsOfUseDone())
                || (libreAccountManager.isSignedIn() && (agreementsManager.hasAcceptedTermsOfUse != true || libreAccountManager.isTermsOfUseDone())
                        && !(libreAccountManager.isOnboarding() && libreAccountManager.isAccountFlowActive()))
                || !libreAccountManager.isSignedIn())
    }

    /**
     * Research is required when it is enabled, unless the sensor stage is at the phone-warnings
     * notice; an Idle stage does not block it.
     */
    private fun isResearchNoticeRequired(): Boolean {
        return SensorApplyStageStore.getStage() != Stage.NavigatePhoneWarningsNotice
                && libreAccountManager.isResearchNoticeEnabled()
    }

    /**
     * True in three cases: the stage is at phone warnings with them unaccepted or done; the user
     * is signed in with them unaccepted or done; or the user is signed out without a recorded
     * acceptance. Example: signed out, stage Idle, getPhoneWarningsAccepted() null gives true.
     */
    private fun isPhoneWarningsRequired(): Boolean {
        return (SensorApplyStageStore.getStage() == Stage.NavigatePhoneWarningsNotice
                    && (agreementsManager.hasAcceptedPhoneWarningsNotice != true || libreAccountManager.isPhoneWarningsDone()))
                || (libreAccountManager.isSignedIn() && (agreementsManager.hasAcceptedPhoneWarningsNotice != true || libreAccountManager.isPhoneWarningsDone()))
                || (!libreAccountManager.isSignedIn() && libreAccountManager.getPhoneWarningsAccepted() != true)
    }

    // Blocks the caller until the authorization check has run on the IO dispatcher
    fun isAuthorizationCheckPassed() : Boolean {
        // Starts false; the job overwrites it, and join orders that write before the return.
        var result = false
        // The job runs in GlobalScope rather than viewModelScope, so clearing the view model does
        // not cancel it.
        val job = GlobalScope.launch(Dispatchers.IO) {
            result = withContext(Dispatchers.IO) {
                libreAccountManager.checkAuthorized()
            }
        }
        // runBlocking parks the calling thread until the job ends; processNavigateSensorResults
        // calls this first, so routing waits for the check.
        runBlocking { job.join() }
        return result
    }


    /**
     * Built on first read and reused for every WelcomePagerState this view model emits, so all of
     * them share one list instance. It holds four items: the first is built from zeros, and the
     * other three each pair a string resource with a drawable.
     */
    val welcomePagerDataSet: ArrayList<WelcomePagerItem> by lazy {
        arrayListOf(

            WelcomePagerItem(0, 0),

            WelcomePagerItem(
                R.string.checkGlucoseWithPhone,
                R.drawable.ic_onboarding_boy
            ),
            WelcomePagerItem(
                R.string.actionableInsights,
                R.drawable.ic_onboarding_118
            ),
            WelcomePagerItem(
                R.string.shareGlucoseInformation,
                R.drawable.ic_onboarding_share
            )
        )
    }

    /**
     * Reads the app-messaging preference, then the stored boolean flag with that preference as its
     * default, and sets up the config list and schedules both downloads only when both are true.
     * Example: a false preference means nothing is scheduled, whatever the stored flag; a true
     * preference with no stored flag schedules, because the default is then true.
     */
    private fun initBrazeMessaging() {
        val appMessaging = AppPreferences.isBrazeAppMessagingEnabled(TridentMainApplication.getInstance())

        val brazeStatusValue = AppPreferences.AppPreferencesBuilder().build().getBoolean("BRAZE_FLAG", appMessaging)

        if (brazeStatusValue && appMessaging) {
            BrazeConfigList.init()
            DownloadBrazeConfig.scheduleJob(TridentMainApplication.getInstance())
            BrazeConfigReceiver.scheduleBrazeConfigDownload(TridentMainApplication.getInstance())
        }
    }

}
