/*
 * Decides which step of the first-time alarms tutorial to show and publishes it through two
 * LiveData streams. checkPhoneSettings and the two result callbacks post states, each wrapped in
 * Event, to the phone-settings stream. checkDoNotDisturbAccess, onResumeDoNotDisturb and
 * onContinueClicked post to the navigation stream, which is a LiveEvent. Every route to a final
 * screen passes through goToHomeOrAlarmsConfigScreen, which checks alarms off the main thread
 * before posting.
 */
package com.renlalio.trident.app.ui.tutorials.alarmsFirstTime.viewModel

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.PermissionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FirstTimeAlarmsTutorialViewModel : ViewModel() {

    sealed class NavigationEvent {
        object GoToHome : NavigationEvent()
        object GoToAlarmsConfig : NavigationEvent()
        class RequestDoNotDisturb(
            private val requestCode: Int
        ) : NavigationEvent()
    }

    /**
     * Steps of the phone-settings flow. The code 1013 that checkPhoneSettings puts in
     * RequestPhoneSettings is the only code the result callbacks react to.
     */
    sealed class PhoneSettingsState {
        object ShowDoNotDisturbSettings : PhoneSettingsState()
        object ShowAlarmSettings : PhoneSettingsState()
        class RequestPhoneSettings(
            val requestCode: Int
        ) : PhoneSettingsState()

        object Completed : PhoneSettingsState()
    }

    private val firstTimePhoneSettingsTutorialLiveEvent: MutableLiveData<Event<PhoneSettingsState>>
    private val firstTimeDoNotDisturbTutorialLiveEvent: LiveEvent<NavigationEvent>

    init {
        firstTimePhoneSettingsTutorialLiveEvent = MutableLiveData<Event<PhoneSettingsState>>()
        firstTimeDoNotDisturbTutorialLiveEvent = LiveEvent<NavigationEvent>()

    }

    /**
     * Looks up alarms on Dispatchers.IO inside viewModelScope, so the work is cancelled when the
     * ViewModel is cleared. It posts GoToHome if any alarm is enabled and GoToAlarmsConfig
     * otherwise; the event arrives later, after the lookup finishes.
     */
    private fun goToHomeOrAlarmsConfigScreen() {
        viewModelScope.launch {
            val isAtLeastOneAlarmEnabled = withContext(Dispatchers.IO) {
                NotificationUtils.isAnyAlarmEnabled()
            }
            if (isAtLeastOneAlarmEnabled) {
                firstTimeDoNotDisturbTutorialLiveEvent.postValue(NavigationEvent.GoToHome)
            } else {
                firstTimeDoNotDisturbTutorialLiveEvent.postValue(NavigationEvent.GoToAlarmsConfig)
            }
        }
    }

    private fun isAlarmPermissionGranted(): Boolean {
        return PermissionUtils.notificationPermission
    }

    private fun isDoNotDisturbAccessGranted(): Boolean {
        return NotificationUtils.isDndAccessGranted()
    }

    /**
     * Navigates only once access is granted and posts nothing otherwise, so the tutorial stays on
     * screen.
     */
    fun onResumeDoNotDisturb() {
        if (isDoNotDisturbAccessGranted()) {
            goToHomeOrAlarmsConfigScreen()
        }
    }

    /**
     * Unlike onResumeDoNotDisturb, this posts RequestDoNotDisturb with code 1014 when access is
     * missing.
     */
    fun checkDoNotDisturbAccess() {
        if (isDoNotDisturbAccessGranted()) {
            goToHomeOrAlarmsConfigScreen()
        } else {
            firstTimeDoNotDisturbTutorialLiveEvent.postValue(
                FirstTimeAlarmsTutorialViewModel.NavigationEvent.RequestDoNotDisturb(
                    1014
                )
            )
        }
    }

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Posts Completed for code 1013 whatever resultCode is; other codes are ignored.
        if (requestCode == 1013) {
            firstTimePhoneSettingsTutorialLiveEvent.postValue(Event(PhoneSettingsState.Completed))
        }
    }

    /**
     * The first branch that matches wins. The Do Not Disturb step needs DND access missing,
     * battery optimizations not ignored and a DND override alarm. The exact-alarm step appears
     * only while phone settings were not yet shown. Otherwise both requested flags are reset, and
     * the method posts Completed when notification permission is held or
     * RequestPhoneSettings(1013) when it is not. For example, with DND access granted and phone
     * settings already shown, the call falls through to the permission check.
     */
    fun checkPhoneSettings() {
        val shouldRequestPhoneSettings = !PermissionUtils.wasPhoneSettingsShown()
        if (!NotificationUtils.isDndAccessGranted() && !PermissionUtils.isIgnoringBatteryOptimizations && NotificationUtils.hasDndOverrideAlarm()) {
            firstTimePhoneSettingsTutorialLiveEvent.postValue(Event(FirstTimeAlarmsTutorialViewModel.PhoneSettingsState.ShowDoNotDisturbSettings))
        } else if (shouldRequestPhoneSettings && !PermissionUtils.canScheduleExactAlarms && PermissionUtils.isApiAboveThirty) {
            firstTimePhoneSettingsTutorialLiveEvent.postValue(Event(FirstTimeAlarmsTutorialViewModel.PhoneSettingsState.ShowAlarmSettings))
        } else {
            if (isAlarmPermissionGranted()) {
                PermissionUtils.setDoNotDisturbRequested(false)
                PermissionUtils.setPhoneSettingsRequested(false)
                firstTimePhoneSettingsTutorialLiveEvent.postValue(Event(FirstTimeAlarmsTutorialViewModel.PhoneSettingsState.Completed))
            } else {
                PermissionUtils.setDoNotDisturbRequested(false)
                PermissionUtils.setPhoneSettingsRequested(false)
                firstTimePhoneSettingsTutorialLiveEvent.postValue(
                    Event(
                        FirstTimeAlarmsTutorialViewModel.PhoneSettingsState.RequestPhoneSettings(
                            1013
                        )
                    )
                )
            }
        }
    }

    fun onTutorialShown() {

    }

    fun onTutorialDismissed() {

    }

    fun onContinueClicked() {
        goToHomeOrAlarmsConfigScreen()
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 1013) {
            firstTimePhoneSettingsTutorialLiveEvent.postValue(Event(FirstTimeAlarmsTutorialViewModel.PhoneSettingsState.Completed))
        }
    }

    fun onAlarmsPageOpened() {

    }

    fun onPermissionDenied() {

    }

    /**
     * Read-only views of the private streams for the UI to observe.
     */
    val doNotDisturbEvent: LiveData<NavigationEvent> get() = firstTimeDoNotDisturbTutorialLiveEvent

    val phoneSettingsTutorialLiveEvent: LiveData<Event<PhoneSettingsState>>
        get() = firstTimePhoneSettingsTutorialLiveEvent
}
