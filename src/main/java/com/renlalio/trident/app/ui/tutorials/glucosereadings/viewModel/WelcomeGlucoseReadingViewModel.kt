/*
 * Drives a step-by-step tutorial tour about glucose readings. Most public calls move the shared
 * GlucoseReadingTourManager to a tour step, and many also emit a one-shot event on one of seven
 * private LiveEvent streams, which are exposed read-only as LiveData. The process methods run on
 * the IO dispatcher and check account state, alarms and permissions in a fixed order before
 * posting an event. When none of those checks settles the outcome, they post a Request event
 * carrying code 1011. If the matching handle result method is later called with that code, it runs
 * the same private routine used for a pending permission request. That routine sets the startup
 * destination, resets the sensor session, clears the pending sensor and posts the final event.
 */
package com.renlalio.trident.app.ui.tutorials.glucosereadings.viewModel

import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.PermissionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import startup.StartUpManager
import glucosereadingtour.GlucoseReadingTourManager
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateContinuousGlucoseReading
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateCurrentGlucoseReading
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateGlucoseBGColorTutorialFragment
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateGlucoseNonActionableTreatmentDecisions
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateGlucoseSensorDoesNotMatchTreatmentDecisions
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateGlucoseTrendArrow
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateVitaminCTutorial
import glucosereadingtour.GlucoseReadingTourManager.GlucoseReadingTourStep.NavigateWelcomeTutorialFragment

/**
 * The tour manager and LibreAccountManager are referenced by name rather than constructed, so
 * every instance of this ViewModel works on the same shared state, and that state outlives any
 * single screen.
 */
class WelcomeGlucoseReadingViewModel : ViewModel() {
    private val glucoseReadingTourManager = GlucoseReadingTourManager
    /**
     * Each tutorial has its own stream, so an observer of one tutorial never receives another's
     * events; emitting from outside happens only through the methods of this class.
     */
    private val glucoseBackgroundColorTutorialLiveEvent = LiveEvent<BackgroundColorTutorialEvent>()
    private val continuousGlucoseReadingsTutorialLiveEvent = LiveEvent<ContinuousReadingsTutorialEvent>()
    private val currentGlucoseReadingTutorialLiveEvent = LiveEvent<CurrentGlucoseTutorialEvent>()
    private val trendArrowTutorialLiveEvent = LiveEvent<TrendArrowTutorialEvent>()
    private val treatmentDecisionSymptomsDontMatchTutorialLiveEvent = LiveEvent<TreatmentDecisionSymptomsEvent>()
    private val treatmentDecisionNonActionableTutorialLiveEvent = LiveEvent<TreatmentDecisionNonActionableEvent>()
    private val vitaminCTutorialLiveEvent = LiveEvent<VitaminCTutorialEvent>()
    private val libreAccountManager = LibreAccountManager
    private val preferences: SharedPreferences by lazy { AppPreferences.AppPreferencesBuilder().build() }

    /**
     * As in the other show methods, the tour is moved to the step being left (here the current
     * reading) before the next tutorial's event is emitted. setValue delivers at once and must run
     * on the main thread.
     */
    fun showBackgroundColorTutorial() {
        glucoseReadingTourManager.navigate(NavigateCurrentGlucoseReading)
        glucoseBackgroundColorTutorialLiveEvent.setValue(BackgroundColorTutorialEvent.BackgroundColorTutorialShow)
    }

    /**
     * Moves the tour only; unlike the show methods, no event is emitted, so nothing observing the
     * LiveData reacts.
     */
    fun navigateToBackgroundColorTutorial() {
        glucoseReadingTourManager.navigate(NavigateGlucoseBGColorTutorialFragment)
    }

    /**
     * Emits on the trend-arrow stream, not the background-colour one, so only trendArrowTutorial
     * observers react to this call.
     */
    fun showTrendArrowAfterBackgroundColor() {
        glucoseReadingTourManager.navigate(NavigateGlucoseBGColorTutorialFragment)
        trendArrowTutorialLiveEvent.setValue(TrendArrowTutorialEvent.TrendArrowShow)
    }

    /**
     * Leaves the welcome step and opens the continuous-readings tutorial; the event goes to
     * continuousReadingsTutorial observers.
     */
    fun showWelcomeTutorial() {
        glucoseReadingTourManager.navigate(NavigateWelcomeTutorialFragment)
        continuousGlucoseReadingsTutorialLiveEvent.setValue(ContinuousReadingsTutorialEvent.ContinuousReadingsTutorialShow)
    }

    fun navigateToContinuousGlucoseReading() {
        glucoseReadingTourManager.navigate(NavigateContinuousGlucoseReading)
    }

    /**
     * The continuous-reading step is recorded as the one just completed before the current-glucose
     * tutorial is shown.
     */
    fun showCurrentGlucoseTutorial() {
        glucoseReadingTourManager.navigate(NavigateContinuousGlucoseReading)
        currentGlucoseReadingTutorialLiveEvent.setValue(CurrentGlucoseTutorialEvent.CurrentGlucoseTutorialShow)
    }

    fun navigateToCurrentGlucoseReading() {
        glucoseReadingTourManager.navigate(NavigateCurrentGlucoseReading)
    }

    fun navigateToTrendArrow() {
        glucoseReadingTourManager.navigate(NavigateGlucoseTrendArrow)
    }

    fun navigateToWelcomeTutorial() {
        glucoseReadingTourManager.navigate(NavigateWelcomeTutorialFragment)

    }

    /**
     * The incomplete-sensor check comes first, so when the sensor is both incomplete and
     * non-actionable the result is VitaminCLoggedIn. A non-actionable sensor gives
     * VitaminCSensorNotMatch, and all other cases give VitaminCShow with the tour on the
     * trend-arrow step. Because it uses setValue, this must be called on the main thread.
     */
    fun onVitaminCTutorialRequested() {
        if (libreAccountManager.isSensorIncomplete()) {
            glucoseReadingTourManager.navigate(NavigateGlucoseSensorDoesNotMatchTreatmentDecisions)
            vitaminCTutorialLiveEvent.setValue(VitaminCTutorialEvent.VitaminCLoggedIn)
        } else if (libreAccountManager.isNonActionable()) {
            glucoseReadingTourManager.navigate(NavigateGlucoseNonActionableTreatmentDecisions)
            vitaminCTutorialLiveEvent.setValue(VitaminCTutorialEvent.VitaminCSensorNotMatch)
        } else {
            glucoseReadingTourManager.navigate(NavigateGlucoseTrendArrow)
            vitaminCTutorialLiveEvent.setValue(VitaminCTutorialEvent.VitaminCShow)
        }
    }

    // 1011 is the request code carried by the *Request events
    fun handleVitaminCResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code is ignored; for 1011 the sensor session is reset and
        // VitaminCSensorAvailable is posted.
        if (requestCode == 1011) {showVitaminCTutorial()}
    }

    fun handleTrendArrowResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With 1011 the trend-arrow routine posts TrendArrowLoggedIn; any other code leaves every
        // stream untouched.
        if (requestCode == 1011) { showTrendArrowTutorial()}
    }

    fun navigateToVitaminCTutorial() {
        glucoseReadingTourManager.navigate(NavigateVitaminCTutorial)
    }

    fun navigateToSensorDoesNotMatchTreatmentDecisions() {
        glucoseReadingTourManager.navigate(NavigateGlucoseSensorDoesNotMatchTreatmentDecisions)
    }


    /**
     * Unlike the vitamin C request, this only checks for a non-actionable sensor; an incomplete
     * sensor falls through to the trend-arrow branch.
     */
    fun onSymptomsDontMatchTutorialRequested() {
        if (libreAccountManager.isNonActionable()) {
            glucoseReadingTourManager.navigate(NavigateGlucoseNonActionableTreatmentDecisions)
            treatmentDecisionSymptomsDontMatchTutorialLiveEvent.setValue(TreatmentDecisionSymptomsEvent.SymptomsNonActionable)

        } else  {
            glucoseReadingTourManager.navigate(NavigateGlucoseTrendArrow)
            treatmentDecisionSymptomsDontMatchTutorialLiveEvent.setValue(TreatmentDecisionSymptomsEvent.SymptomsTrendArrow)
        }
    }

    fun handleSymptomsDontMatchResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With code 1011 this leads to SymptomsLoggedIn after the sensor session is reset.
        if (requestCode == 1011) {showSymptomsDontMatchTutorial()}
    }

    /**
     * No account check is made here; the tour always moves to the trend-arrow step and
     * NonActionableTrendArrow is emitted.
     */
    fun onNonActionableTrendArrowSelected() {
        glucoseReadingTourManager.navigate(NavigateGlucoseTrendArrow)
        treatmentDecisionNonActionableTutorialLiveEvent.setValue(TreatmentDecisionNonActionableEvent.NonActionableTrendArrow)
    }

    fun handleTreatmentDecisionNonActionableResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With code 1011 this leads to NonActionableLoggedIn; other codes do nothing.
        if (requestCode == 1011) {showTreatmentDecisionNonActionableTutorial()}
    }

    fun navigateToNonActionableTreatmentDecisions() {
        glucoseReadingTourManager.navigate(NavigateGlucoseNonActionableTreatmentDecisions)
    }

    /**
     * The getters widen the private streams to LiveData, whose setValue and postValue are not
     * public, so observers can read but not emit.
     */
    val currentGlucoseTutorial: LiveData<CurrentGlucoseTutorialEvent> get() = currentGlucoseReadingTutorialLiveEvent
    val continuousReadingsTutorial: LiveData<ContinuousReadingsTutorialEvent> get() = continuousGlucoseReadingsTutorialLiveEvent
    val backgroundColorTutorial: LiveData<BackgroundColorTutorialEvent> get() = glucoseBackgroundColorTutorialLiveEvent
    val trendArrowTutorial: LiveData<TrendArrowTutorialEvent> get() = trendArrowTutorialLiveEvent
    val treatmentDecisionSymptomsDontMatchTutorial: LiveData<TreatmentDecisionSymptomsEvent> get() = treatmentDecisionSymptomsDontMatchTutorialLiveEvent
    val treatmentDecisionNonActionableTutorial: LiveData<TreatmentDecisionNonActionableEvent> get() = treatmentDecisionNonActionableTutorialLiveEvent
    val vitaminCTutorial: LiveData<VitaminCTutorialEvent> get() = vitaminCTutorialLiveEvent

    /**
     * These three sealed classes each have a single object, so their observers only need to react
     * to the emission itself.
     */
    sealed class ContinuousReadingsTutorialEvent {
        object ContinuousReadingsTutorialShow: ContinuousReadingsTutorialEvent()
    }

    sealed class CurrentGlucoseTutorialEvent {
        object CurrentGlucoseTutorialShow: CurrentGlucoseTutorialEvent()
    }

    sealed class BackgroundColorTutorialEvent {
        object BackgroundColorTutorialShow: BackgroundColorTutorialEvent()
    }

    /**
     * The objects are singletons, so repeated emissions deliver the same instance. Only
     * TrendArrowRequest is built anew each time, carrying the code that handleTrendArrowResult
     * later compares with 1011.
     */
    sealed class TrendArrowTutorialEvent {
        object TrendArrowShow : TrendArrowTutorialEvent()
        object TrendArrowLoggedIn: TrendArrowTutorialEvent()
        object TrendArrowNonActionable: TrendArrowTutorialEvent()
        object TrendArrowSensorAvailable: TrendArrowTutorialEvent()
        object TrendArrowSymptoms: TrendArrowTutorialEvent()
        object TrendArrowSensorResults: TrendArrowTutorialEvent()
        object TrendArrowCurrentReading: TrendArrowTutorialEvent()
        class TrendArrowRequest(val requestCode: Int) : TrendArrowTutorialEvent()
    }

    /**
     * VitaminCRequest is the only member with a payload; processVitaminCTutorial builds it with
     * 1011.
     */
    sealed class VitaminCTutorialEvent {
        object VitaminCShow: VitaminCTutorialEvent()
        object VitaminCLoggedIn: VitaminCTutorialEvent()
        object VitaminCSensorAvailable: VitaminCTutorialEvent()
        object VitaminCSensorResults: VitaminCTutorialEvent()
        object VitaminCSensorNotMatch: VitaminCTutorialEvent()
        object VitaminCNonActionable: VitaminCTutorialEvent()
        class VitaminCRequest(val requestCode: Int) : VitaminCTutorialEvent()
    }

    /**
     * SymptomsRequest's code is matched against 1011 in handleSymptomsDontMatchResult.
     */
    sealed class TreatmentDecisionSymptomsEvent {
        object SymptomsLoggedIn: TreatmentDecisionSymptomsEvent()
        object SymptomsSensorAvailable: TreatmentDecisionSymptomsEvent()
        object SymptomsTrendArrow: TreatmentDecisionSymptomsEvent()
        object SymptomsNonActionable: TreatmentDecisionSymptomsEvent()
        object SymptomsSensorResults: TreatmentDecisionSymptomsEvent()
        object SymptomsSensorIncomplete: TreatmentDecisionSymptomsEvent()
        class SymptomsRequest(val requestCode: Int) : TreatmentDecisionSymptomsEvent()
    }

    /**
     * NonActionableRequest is posted when no permission case applies and no request is pending.
     */
    sealed class TreatmentDecisionNonActionableEvent {
        object NonActionableTrendArrow: TreatmentDecisionNonActionableEvent()
        object NonActionableSensorAvailable: TreatmentDecisionNonActionableEvent()
        object NonActionableLoggedIn: TreatmentDecisionNonActionableEvent()
        object NonActionableSensorResults: TreatmentDecisionNonActionableEvent()
        object NonActionableSensorIncomplete: TreatmentDecisionNonActionableEvent()
        object NonActionableSymptoms: TreatmentDecisionNonActionableEvent()
        class NonActionableRequest(val requestCode: Int) : TreatmentDecisionNonActionableEvent()
    }

    /**
     * Reached either from the IO coroutine or from the result handler, so it posts rather than
     * sets. The startup destination is set before the session reset, and the event is posted last,
     * after the pending sensor is cleared.
     */
    private fun showTreatmentDecisionNonActionableTutorial() {
        StartUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
        libreAccountManager.resetSensorSession()
        libreAccountManager.clearPendingSensor()
        treatmentDecisionNonActionableTutorialLiveEvent.postValue(TreatmentDecisionNonActionableEvent.NonActionableLoggedIn)
    }

  /**
   * Checks run in this order and the first match wins: incomplete sensor, symptoms, any alarm
   * enabled, then the permission ladder. For example, if the sensor is complete, there are no
   * symptoms and no alarm, the camera is denied and the microphone is granted, the result is
   * NonActionableSensorAvailable and the pending sensor is cleared.
   */
  fun processTreatmentDecisionNonActionableTutorial() {
      viewModelScope.launch(Dispatchers.IO) {
      if (libreAccountManager.isSensorIncomplete()) {
         treatmentDecisionNonActionableTutorialLiveEvent.postValue(TreatmentDecisionNonActionableEvent.NonActionableSensorIncomplete)
        } else if (libreAccountManager.hasSymptoms()) {
            treatmentDecisionNonActionableTutorialLiveEvent.postValue(TreatmentDecisionNonActionableEvent.NonActionableSymptoms)
        } else if (NotificationUtils.isAnyAlarmEnabled()) {
            // The pending sensor is cleared only in the alarm and permission branches; the
            // incomplete-sensor, symptoms and Request branches leave it as it is.
            libreAccountManager.clearPendingSensor()
            treatmentDecisionNonActionableTutorialLiveEvent.postValue(TreatmentDecisionNonActionableEvent.NonActionableSensorResults)
        } else {
            // The condition is true when the camera is denied but the microphone is granted, or
            // when location is denied and notificationPermission is true. The parentheses make
            // that grouping explicit.
            val isLocationPermissionGranted = PermissionUtils.isLocationPermissionGranted()
            if ((!PermissionUtils.isCameraPermissionGranted() && PermissionUtils.isMicrophonePermissionGranted())
                || (!isLocationPermissionGranted && PermissionUtils.notificationPermission)
                ) {
                libreAccountManager.clearPendingSensor()
                treatmentDecisionNonActionableTutorialLiveEvent.postValue(TreatmentDecisionNonActionableEvent.NonActionableSensorAvailable)
            } else if (PermissionUtils.isPermissionRequestPending()) {
                // With a request already pending, the final routine runs at once inside this
                // coroutine instead of waiting for a result.
                showTreatmentDecisionNonActionableTutorial()
            } else {
                // The UI gets a fresh request event; the flow resumes in
                // handleTreatmentDecisionNonActionableResult if code 1011 comes back.
                treatmentDecisionNonActionableTutorialLiveEvent.postValue(TreatmentDecisionNonActionableEvent.NonActionableRequest(requestCode = 1011))
            }
        }
      }
    }

    /**
     * Same order as the other final routines, but it posts SymptomsLoggedIn on the symptoms
     * stream.
     */
    private fun showSymptomsDontMatchTutorial() {
        StartUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
        libreAccountManager.resetSensorSession()
        libreAccountManager.clearPendingSensor()
        treatmentDecisionSymptomsDontMatchTutorialLiveEvent.postValue(TreatmentDecisionSymptomsEvent.SymptomsLoggedIn)
    }

    /**
     * Having symptoms maps to SymptomsSensorIncomplete here; there is no incomplete-sensor check,
     * so the ladder starts with symptoms, then alarms, then permissions.
     */
    fun processTreatmentDecisionSymptomsDontMatchTutorial() {
        viewModelScope.launch(Dispatchers.IO) {
            if (libreAccountManager.hasSymptoms()) {
                treatmentDecisionSymptomsDontMatchTutorialLiveEvent.postValue(TreatmentDecisionSymptomsEvent.SymptomsSensorIncomplete)
            } else if (NotificationUtils.isAnyAlarmEnabled()) {
                libreAccountManager.clearPendingSensor()
                treatmentDecisionSymptomsDontMatchTutorialLiveEvent.postValue(TreatmentDecisionSymptomsEvent.SymptomsSensorResults)
            } else {
                val isLocationPermissionGranted = PermissionUtils.isLocationPermissionGranted()
                if ((!PermissionUtils.isCameraPermissionGranted() && PermissionUtils.isMicrophonePermissionGranted())
                            || (!isLocationPermissionGranted && PermissionUtils.notificationPermission)) {
                    libreAccountManager.clearPendingSensor()
                    treatmentDecisionSymptomsDontMatchTutorialLiveEvent.postValue(TreatmentDecisionSymptomsEvent.SymptomsSensorAvailable)
                } else if (PermissionUtils.isPermissionRequestPending()) {
                    // A pending permission request leads straight to SymptomsLoggedIn with the
                    // session reset.
                    showSymptomsDontMatchTutorial()
                } else {
                    treatmentDecisionSymptomsDontMatchTutorialLiveEvent.postValue(TreatmentDecisionSymptomsEvent.SymptomsRequest(requestCode = 1011))
                }
            }
        }
    }

    /**
     * Posts TrendArrowLoggedIn after the startup destination is set and the sensor state is reset.
     */
    private fun showTrendArrowTutorial() {
        StartUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
        libreAccountManager.resetSensorSession()
        libreAccountManager.clearPendingSensor()
        trendArrowTutorialLiveEvent.postValue(TrendArrowTutorialEvent.TrendArrowLoggedIn)
    }

    /**
     * The longest ladder: non-actionable gives TrendArrowCurrentReading, incomplete gives
     * TrendArrowNonActionable, and symptoms give TrendArrowSymptoms. Because the non-actionable
     * check comes first, it wins when the sensor is also incomplete.
     */
    fun processTrendArrow() {
        viewModelScope.launch(Dispatchers.IO) {
            if (libreAccountManager.isNonActionable()) {
                trendArrowTutorialLiveEvent.postValue(TrendArrowTutorialEvent.TrendArrowCurrentReading)
            } else if (libreAccountManager.isSensorIncomplete()) {
                trendArrowTutorialLiveEvent.postValue(TrendArrowTutorialEvent.TrendArrowNonActionable)
            } else if (libreAccountManager.hasSymptoms()) {
                trendArrowTutorialLiveEvent.postValue(TrendArrowTutorialEvent.TrendArrowSymptoms)
            } else if (NotificationUtils.isAnyAlarmEnabled()) {
                libreAccountManager.clearPendingSensor()
                trendArrowTutorialLiveEvent.postValue(TrendArrowTutorialEvent.TrendArrowSensorResults)
            } else {
                val isLocationPermissionGranted = PermissionUtils.isLocationPermissionGranted()
                if ((!PermissionUtils.isCameraPermissionGranted() && PermissionUtils.isMicrophonePermissionGranted())
                        || (!isLocationPermissionGranted && PermissionUtils.notificationPermission)) {
                    libreAccountManager.clearPendingSensor()
                    trendArrowTutorialLiveEvent.postValue(TrendArrowTutorialEvent.TrendArrowSensorAvailable)
                } else if (PermissionUtils.isPermissionRequestPending()) {
                    showTrendArrowTutorial()
                } else {
                    // If the UI passes 1011 back to handleTrendArrowResult, showTrendArrowTutorial
                    // runs from there.
                    trendArrowTutorialLiveEvent.postValue(TrendArrowTutorialEvent.TrendArrowRequest(requestCode = 1011))
                }
            }
        }
    }

    /**
     * Posts VitaminCSensorAvailable, which is also what handleVitaminCResult produces for code
     * 1011.
     */
    private fun showVitaminCTutorial() {
        StartUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
        libreAccountManager.resetSensorSession()
        libreAccountManager.clearPendingSensor()
        vitaminCTutorialLiveEvent.postValue(VitaminCTutorialEvent.VitaminCSensorAvailable)
    }

    /**
     * No account state is consulted; the ladder begins at the alarm check. If no alarm is enabled
     * and the permission condition holds, VitaminCNonActionable is posted after the pending sensor
     * is cleared.
     */
    fun processVitaminCTutorial() {
        viewModelScope.launch(Dispatchers.IO) {
            if (NotificationUtils.isAnyAlarmEnabled()) {
                libreAccountManager.clearPendingSensor()
                vitaminCTutorialLiveEvent.postValue(VitaminCTutorialEvent.VitaminCSensorResults)
            } else {
                val isLocationPermissionGranted = PermissionUtils.isLocationPermissionGranted()
                if ((!PermissionUtils.isCameraPermissionGranted() && PermissionUtils.isMicrophonePermissionGranted())
                    || (!isLocationPermissionGranted && PermissionUtils.notificationPermission)) {
                    libreAccountManager.clearPendingSensor()
                    vitaminCTutorialLiveEvent.postValue(VitaminCTutorialEvent.VitaminCNonActionable)
                } else if (PermissionUtils.isPermissionRequestPending()) {
                    // With a request already pending, this skips the Request event and posts
                    // VitaminCSensorAvailable.
                    showVitaminCTutorial()
                } else {
                    vitaminCTutorialLiveEvent.postValue(VitaminCTutorialEvent.VitaminCRequest(requestCode = 1011))
                }
            }
        }
    }
}
