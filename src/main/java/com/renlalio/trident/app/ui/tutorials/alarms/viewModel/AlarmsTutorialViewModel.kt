/*
 * Drives the alarms tour screens: the phone settings checks, the Do Not Disturb tutorial, the
 * enforced Do Not Disturb screen and the choice of which alarm tutorial to show next. Public
 * methods read permission and alarm state from PermissionUtils and NotificationUtils, plus flags
 * on the account manager. They move the tour with alarmsTourManager.navigate and publish a
 * matching state on one LiveData stream per flow for the screen to react to. Three flows end
 * through the same steps: navigate to sensor results through the startup manager, dismiss sensor
 * results, then post a completion value.
 */
package com.renlalio.trident.app.ui.tutorials.alarms.viewModel

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import alarmstour.AlarmsTourManager as AlarmsTourNavigator
import alarmstour.AlarmsTourManager.AlarmsTourStep.*
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.PermissionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import startup.StartUpManager as StartupManager
import startup.StartUpManager.Destination as NavigationDestination
import tourpreferences.AlarmsTourPreferences

/**
 * Collaborators default to the Bootstrapper instances but can be passed in through the
 * constructor, which lets a caller substitute its own navigator and managers.
 */
@Suppress("TooManyFunctions")
internal class AlarmsTutorialViewModel(
    private val alarmsTourManager: AlarmsTourNavigator = Bootstrapper.alarmsTourManager,
    private val libreAccountManager: LibreAccountManager = Bootstrapper.libreAccountManager,
    val startUpManager: StartupManager = Bootstrapper.startUpManager
) : ViewModel() {
    sealed class AlarmsTutorialEvent {
        object TrendArrowTutorialEvent : AlarmsTutorialEvent()
        object TreatmentDecisionsNonActionableEvent : AlarmsTutorialEvent()
        object SymptomsDoNotMatchEvent : AlarmsTutorialEvent()
        object VitaminCTutorialEvent : AlarmsTutorialEvent()
    }

    sealed class UiEvent {
        object NavigateToAlarms : UiEvent()
        object NavigateToPhoneSettings : UiEvent()
    }

    /**
     * Published only by the enforced Do Not Disturb flow; the request code carried by
     * RequestNotificationPolicyAccess is set to 1012 by onDoNotDisturbEnforcedRequested.
     */
    sealed class AlarmsViewState {
        class RequestNotificationPolicyAccess(val requestCode: Int) : AlarmsViewState()
        object OpenDndFragment : AlarmsViewState()
        object Completed : AlarmsViewState()
    }

    /**
     * RequestDndAccess carries 1003, the same code onDoNotDisturbTutorialResult checks, so a
     * result is acted on only when its code matches that request.
     */
    sealed class DoNotDisturbTutorialEvent {
        object AlreadyEnabled : DoNotDisturbTutorialEvent()
        object Skipped : DoNotDisturbTutorialEvent()
        object Completed : DoNotDisturbTutorialEvent()
        class RequestDndAccess(val requestCode: Int) : DoNotDisturbTutorialEvent()
    }

    /**
     * Every value is wrapped in Event before being published on phoneSettingsTutorialEvents; both
     * the phone settings checks and showNextAlarmsTutorial write to this one stream.
     */
    sealed class PhoneSettingsTutorialState {
        object TrendArrowTutorialState: PhoneSettingsTutorialState()
        object HeadphonesAwareTutorialState: PhoneSettingsTutorialState()
        object SensorActivationState: PhoneSettingsTutorialState()
        object AlarmsRedirectState: PhoneSettingsTutorialState()
        object ReadingsRedirectState: PhoneSettingsTutorialState()
        object DoNotDisturbState: PhoneSettingsTutorialState()
        object NotificationPermissionState: PhoneSettingsTutorialState()
        object TreatmentNonActionableState: PhoneSettingsTutorialState()
        object TreatmentSymptomsMismatchState: PhoneSettingsTutorialState()
        object VitaminCTutorialState: PhoneSettingsTutorialState()
        object NearbyDevicesPermissionState: PhoneSettingsTutorialState()
    }

    private val alarmsTutorialLiveEvent = LiveEvent<AlarmsTutorialEvent>()
    private val headphoneAwareLiveEvent = LiveEvent<UiEvent>()
    /**
     * Unlike the other streams this is a plain MutableLiveData holding Event wrappers, so
     * observers must go through the Event to read the state.
     */
    private val phoneSettingsTutorialLiveEvent = MutableLiveData<Event<PhoneSettingsTutorialState>>()
    private val doNotDisturbTutorialLiveEvent = LiveEvent<DoNotDisturbTutorialEvent>()
    private val doNotDisturbEnforcedTutorialLiveEvent = LiveEvent<AlarmsViewState>()
    /**
     * Computed on first access and then cached for the life of this ViewModel, so a change to the
     * fixed low alarm setting made afterwards is not seen by the DND tutorial methods.
     */
    private val isFixedLowAlarmEnabled by lazy { NotificationUtils.isFixedLowAlarmEnabled() }

    val alarmsTutorialEvents: LiveData<AlarmsTutorialEvent>
        get() = alarmsTutorialLiveEvent
    val headphoneAwareEvents: LiveData<UiEvent>
        get() = headphoneAwareLiveEvent
    val phoneSettingsTutorialEvents: LiveData<Event<PhoneSettingsTutorialState>>
        get() = phoneSettingsTutorialLiveEvent
    val doNotDisturbTutorialEvents: LiveData<DoNotDisturbTutorialEvent>
        get() = doNotDisturbTutorialLiveEvent
    val doNotDisturbEnforcedTutorialEvents: LiveData<AlarmsViewState>
        get() = doNotDisturbEnforcedTutorialLiveEvent

    // Phone Setting Tutorial
    private fun goToHomeScreenFromPhoneSettingScreen() {
        // Navigation, dismissal and the completion post run in that order inside one coroutine on
        // the main dispatcher, so the screen gets SensorActivationState only after both calls have
        // been made.
        viewModelScope.launch(Dispatchers.Main) {
            // Perform navigation and dismiss Sensor Results
            startUpManager.navigate(NavigationDestination.NavigateSensorResults)
            libreAccountManager.resetSensorSession()
            // Notify the LiveData that the process is complete
            phoneSettingsTutorialLiveEvent.postValue(Event(PhoneSettingsTutorialState.SensorActivationState))
        }
    }

    fun onPhoneSettingsActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1002 is handled; a result with any other code changes nothing. With no
        // alarm enabled the tour ends at sensor results, otherwise the screen moves on to Do Not
        // Disturb.
        if (requestCode == 1002) {
            if (!NotificationUtils.isAnyAlarmEnabled()) {
                goToHomeScreenFromPhoneSettingScreen()
            } else {
                phoneSettingsTutorialLiveEvent.postValue(Event(PhoneSettingsTutorialState.DoNotDisturbState))
            }
        }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        return PermissionUtils.isIgnoringBatteryOptimizations
    }

    fun checkPermissionsAndNavigate() {
        val blePermission =
            PermissionUtils.hasBlePermissions
        // Branches are tried top to bottom and only the first match posts. Example: on API 33 or
        // later with no notification permission and app notifications off,
        // NotificationPermissionState is posted even when Bluetooth permission is also missing.
        when {
            // Check for Notification Permission
            !PermissionUtils.notificationPermission && !NotificationUtils.areAppNotificationsEnabled() && PermissionUtils.isApiThirtyThreeOrLater -> {
                phoneSettingsTutorialLiveEvent.postValue(Event(PhoneSettingsTutorialState.NotificationPermissionState))
            }
            // Check for Nearby Devices Permission
            !blePermission && !NotificationUtils.isAnyAlarmEnabled() && !PermissionUtils.isNearByDevicesPermissionPopupShown && !PermissionUtils.hasShownNearbyDialog() && PermissionUtils.isApiAboveThirty -> {
                phoneSettingsTutorialLiveEvent.postValue(Event(PhoneSettingsTutorialState.ReadingsRedirectState))
            }
            // Check for Bluetooth Permission
            !blePermission && !PermissionUtils.isNearByDevicesPermissionPopupShown && NotificationUtils.isAnyAlarmEnabled() && PermissionUtils.isApiAboveThirty -> {
                phoneSettingsTutorialLiveEvent.postValue(Event(PhoneSettingsTutorialState.AlarmsRedirectState))
            }
            // Check for Battery Optimization Permission
            isIgnoringBatteryOptimizations() -> {
                // Both popup-shown flags are cleared before leaving, so the notification and
                // nearby devices prompts can appear again on a later pass.
                PermissionUtils.isNotificationPermissionPopupShown = false
                PermissionUtils.isNearByDevicesPermissionPopupShown = false
                // With no alarm enabled on API 30 or earlier, isApiAboveThirty is false and the
                // else path runs, so the user is still sent to Do Not Disturb.
                if (!NotificationUtils.isAnyAlarmEnabled() && PermissionUtils.isApiAboveThirty) {
                    goToHomeScreenFromPhoneSettingScreen()
                } else {
                    alarmsTourManager.navigate(NavigateDoNotDisturbFragment)
                    phoneSettingsTutorialLiveEvent.postValue(Event(PhoneSettingsTutorialState.DoNotDisturbState))
                }
            }
            else -> {
                // Battery optimizations are not ignored: the popup flags are reset and the screen
                // is asked to show the nearby devices permission state.
                PermissionUtils.isNearByDevicesPermissionPopupShown = false
                PermissionUtils.isNotificationPermissionPopupShown = false
                phoneSettingsTutorialLiveEvent.postValue(Event(PhoneSettingsTutorialState.NearbyDevicesPermissionState))
            }
        }
    }


    /**
     * Repeats the battery branch of checkPermissionsAndNavigate without the API check or flag
     * resets: ignored optimizations lead home or to Do Not Disturb depending on alarms, otherwise
     * NearbyDevicesPermissionState.
     */
    fun onBatteryOptimizationCheck() {
        if (isIgnoringBatteryOptimizations()) {
            if (!NotificationUtils.isAnyAlarmEnabled()) {
                goToHomeScreenFromPhoneSettingScreen()
            } else {
                phoneSettingsTutorialLiveEvent.postValue(Event(PhoneSettingsTutorialState.DoNotDisturbState))
            }
        } else {
            phoneSettingsTutorialLiveEvent.postValue(Event(PhoneSettingsTutorialState.NearbyDevicesPermissionState))
        }
    }

    fun navigateToPhoneSettingsTutorial() {
        alarmsTourManager.navigate(NavigatePhoneSettingsTutorial)
    }

    // DND Tutorial
    fun skipDoNotDisturbTutorial() {
        alarmsTourManager.navigate(NavigatePhoneSettingsTutorial)
        // Set synchronously with value, so this must be called on the main thread; the navigation
        // is issued first.
        doNotDisturbTutorialLiveEvent.value = DoNotDisturbTutorialEvent.Skipped
    }

    fun navigateToDoNotDisturbFragment() {
        alarmsTourManager.navigate(NavigateDoNotDisturbFragment)
    }

    private fun isDndAccessGranted(): Boolean {
        return NotificationUtils.isDndAccessGranted()
    }

    fun onDoNotDisturbTutorialNext() {
        // Uses the cached fixed low alarm flag: when it is on the screen gets AlreadyEnabled and
        // stays, otherwise the tour finishes.
        if (isFixedLowAlarmEnabled) {
            doNotDisturbTutorialLiveEvent.postValue(DoNotDisturbTutorialEvent.AlreadyEnabled)
        } else {
            goToHomeScreenFromDoNotDisturbTutorialScreen()
        }
    }

    private fun goToHomeScreenFromDoNotDisturbTutorialScreen() {
        viewModelScope.launch(Dispatchers.Main) {
            // Perform navigation and dismiss Sensor Results
            startUpManager.navigate(NavigationDestination.NavigateSensorResults)
            libreAccountManager.resetSensorSession()
            // Notify the LiveData that the process is complete
            doNotDisturbTutorialLiveEvent.postValue(DoNotDisturbTutorialEvent.Completed)
        }
    }

    fun onDoNotDisturbTutorialRequest() {
        // Access already granted skips the system request entirely; otherwise the screen is told
        // to ask for it with request code 1003.
        if(isDndAccessGranted()) {
            goToHomeScreenFromDoNotDisturbTutorialScreen()
        } else {
            doNotDisturbTutorialLiveEvent.postValue(DoNotDisturbTutorialEvent.RequestDndAccess(1003))
        }
    }

    fun onDoNotDisturbTutorialResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Trace: fixed low alarm on and access now granted finishes; on but still not granted
        // posts AlreadyEnabled again; fixed low alarm off finishes whether or not access was
        // granted.
        if (requestCode == 1003) {
            if (isFixedLowAlarmEnabled) {
                if (isDndAccessGranted()) {
                    goToHomeScreenFromDoNotDisturbTutorialScreen()
                } else {
                    doNotDisturbTutorialLiveEvent.postValue(DoNotDisturbTutorialEvent.AlreadyEnabled)
                }
            } else {
                goToHomeScreenFromDoNotDisturbTutorialScreen()
            }
        }
    }

    // DND Enforced
    fun openDoNotDisturbFromEnforcedTutorial() {
        alarmsTourManager.navigate(NavigateDoNotDisturbFragment)
        // Navigation happens here and the screen is also told synchronously to open the DND
        // fragment, so this must run on the main thread.
        doNotDisturbEnforcedTutorialLiveEvent.value = AlarmsViewState.OpenDndFragment
    }

    private fun goToHomeScreenFromDoNotDisturbEnforcedTutorialScreen() {
        viewModelScope.launch(Dispatchers.Main) {
            // Perform navigation and dismiss Sensor Results
            startUpManager.navigate(NavigationDestination.NavigateSensorResults)
            libreAccountManager.resetSensorSession()
            // Notify the LiveData that the process is complete
            doNotDisturbEnforcedTutorialLiveEvent.postValue(AlarmsViewState.Completed)
        }
    }

    fun onDoNotDisturbEnforcedRequested() {
        val hasDoNotDisturbAccess = isDndAccessGranted()
        if (hasDoNotDisturbAccess) {
            goToHomeScreenFromDoNotDisturbEnforcedTutorialScreen()
        } else {
            doNotDisturbEnforcedTutorialLiveEvent.postValue(
                AlarmsViewState.RequestNotificationPolicyAccess(
                    1012
                )
            )
        }
    }

    /**
     * Rechecks access when the screen resumes, so returning from system settings with access
     * granted finishes the tour; without access nothing is posted.
     */
    fun onDoNotDisturbEnforcedResumed() {
        val hasDoNotDisturbAccess = isDndAccessGranted()
        if (hasDoNotDisturbAccess) {
            goToHomeScreenFromDoNotDisturbEnforcedTutorialScreen()
        }
    }

    // Alarms Tutorial
    fun onHeadphoneAwareTutorialDone() {
        headphoneAwareLiveEvent.postValue(UiEvent.NavigateToPhoneSettings)
    }

    fun startGlucoseAlarmsTutorial() {
        // The preference write is queued on the main dispatcher, so when called from the main
        // thread the navigate call below runs before the flag is stored.
        viewModelScope.launch(Dispatchers.Main) {
            AlarmsTourPreferences.setGlucoseAlarmsTutorialStarted(true)
        }
        alarmsTourManager.navigate(NavigateGlucoseAlarmsTutorial)
    }

    /**
     * Priority is Vitamin C, then non-actionable treatment, then symptom mismatch, with the trend
     * arrow as fallback; uses synchronous value, so main thread only.
     */
    fun navigateToAlarmsTutorialEvent() {
        if (libreAccountManager.needsVitaminCTutorial()) {
            alarmsTourManager.navigate(NavigateVitaminCTutorial)
            alarmsTutorialLiveEvent.value = AlarmsTutorialEvent.VitaminCTutorialEvent

        } else if (libreAccountManager.isNonActionable()) {
            alarmsTourManager.navigate(NavigateGlucoseNonActionableTreatmentDecisions)
            alarmsTutorialLiveEvent.value = AlarmsTutorialEvent.TreatmentDecisionsNonActionableEvent

        } else if (libreAccountManager.hasSymptoms()) {
            alarmsTourManager.navigate(NavigateGlucoseSensorDoesNotMatchTreatmentDecisions)
            alarmsTutorialLiveEvent.value = AlarmsTutorialEvent.SymptomsDoNotMatchEvent

        } else {
            alarmsTourManager.navigate(NavigateGlucoseTrendArrow)
            alarmsTutorialLiveEvent.value = AlarmsTutorialEvent.TrendArrowTutorialEvent
        }
    }

    fun showNextAlarmsTutorial() {
        // With an alarm enabled the headphones tutorial always comes next. Otherwise the order
        // differs from navigateToAlarmsTutorialEvent: symptom mismatch is checked before
        // non-actionable treatment, so an account with both gets the mismatch tutorial here.
        if (!NotificationUtils.isAnyAlarmEnabled()) {
            if (libreAccountManager.needsVitaminCTutorial()) {
                alarmsTourManager.navigate(NavigateVitaminCTutorial)
                phoneSettingsTutorialLiveEvent.setValue(Event(PhoneSettingsTutorialState.VitaminCTutorialState))

            } else if (libreAccountManager.hasSymptoms()) {
                alarmsTourManager.navigate(NavigateGlucoseSensorDoesNotMatchTreatmentDecisions)
                phoneSettingsTutorialLiveEvent.setValue(Event(PhoneSettingsTutorialState.TreatmentSymptomsMismatchState))

            } else if (libreAccountManager.isNonActionable()) {
                alarmsTourManager.navigate(NavigateGlucoseNonActionableTreatmentDecisions)
                phoneSettingsTutorialLiveEvent.setValue(Event(PhoneSettingsTutorialState.TreatmentNonActionableState))

            } else {
                alarmsTourManager.navigate(NavigateGlucoseTrendArrow)
                phoneSettingsTutorialLiveEvent.setValue(Event(PhoneSettingsTutorialState.TrendArrowTutorialState))
            }
        } else {
            alarmsTourManager.navigate(NavigateHeadPhoneAwareTutorial)
            phoneSettingsTutorialLiveEvent.setValue(Event(PhoneSettingsTutorialState.HeadphonesAwareTutorialState))
        }
    }

    /**
     * Sends the tour back to the glucose alarms tutorial and tells the headphone screen
     * synchronously to navigate to alarms.
     */
    fun onHeadphoneAwareAlarmsTutorialClicked() {
        alarmsTourManager.navigate(NavigateGlucoseAlarmsTutorial)
        headphoneAwareLiveEvent.value = UiEvent.NavigateToAlarms
    }

}
