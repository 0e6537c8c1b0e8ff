/*
 * Drives the physical sensor activation screens by watching sensor-state and warm-up events from
 * SensorBaseRepository, exposing the results as LiveData and moving startup navigation and
 * agreement stages forward. initiateSensorEventsTracking turns a WARMUP state into a Bluetooth
 * readiness check. initiateWarmupTracking seeds a minute counter from preferences and follows
 * countdown and alarm-service events until finishWarmup runs. Every flow is collected in
 * viewModelScope, so collection ends when the ViewModel is cleared, while finishWarmup and the
 * unregister methods detach the receiver ids from the event bus. navigateToNextAgreement clears
 * accepted flags and then routes to the first agreement that has an update.
 */
package com.renlalio.trident.app.ui.physical.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.glucose2.SensorLifeState
import app.sensor.SensorApplyStageStore
import app.sensor.StageMarker

import com.renlalio.trident.app.core.AppCoreEvents.ACSensorStateChangeEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmingUpEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmupCompleteEvent
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.repository.SensorBaseRepository
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.common.Event2
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.BluetoothUtils

import startup.StartUpManager

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The defaults bind to application-wide instances, and passing other instances replaces them in
 * the calls that use these fields.
 */
class NewSensorActivationViewModel(
  private val agreementsManager: AgreementsManager = Bootstrapper.agreementsManager,
  private val startUpManager: StartUpManager = StartUpManager,
  private val libreAccountManager: LibreAccountManager = Bootstrapper.libreAccountManager,
) : ViewModel() {

  private val eventBus: EventBus = EventBus.getInstance()

  private val _isReadyToWarmUpLiveData: MutableLiveData<Event2<WarmUpReadinessState>> =
      MutableLiveData()
  private val _isWarmupCompleted: MutableLiveData<Event2<Boolean>> = MutableLiveData()
  private val _counterLiveData: MutableLiveData<Event2<Int>> = MutableLiveData()
  private val testDataLoadedMutableLiveData: MutableLiveData<Event2<Boolean>> = MutableLiveData()
  private val _newSensorApplyLiveData = MutableLiveData<StageMarker>()
  private val _insertDetectionAlarmLiveData: MutableLiveData<Event2<Boolean>> = MutableLiveData()
  /**
   * updateReadinessState sets this to true when it finds Bluetooth off.
   */
  private var waitingUserActionOnBluetoothDialog = false

  /**
   * The warm-up countdown and alarm-service subscriptions share this fixed id, so finishWarmup and
   * unregisterSensorActivation detach both at once.
   */
  private val RECEIVER_ID_PHYSICAL_SENSOR_ACTIVATION_VIEWMODEL =
      "RECEIVER_ID_PHYSICAL_SENSOR_ACTIVATION_VIEWMODEL"

  private val TAG: String = NewSensorActivationViewModel::class.java.name

  sealed class WarmUpReadinessState {
    object BluetoothDisabled : WarmUpReadinessState()

    object Ready : WarmUpReadinessState()
  }

  val counterLiveData: LiveData<Event2<Int>>
    get() = _counterLiveData

  val isReadyToWarmUpLiveData: LiveData<Event2<WarmUpReadinessState>>
    get() = _isReadyToWarmUpLiveData

  val newSensorApplyLiveData: LiveData<StageMarker>
    get() = _newSensorApplyLiveData

  fun stageLiveData(): LiveData<StageMarker> = newSensorApplyLiveData

  fun refresh() = navigateToNextAgreement()

  /**
   * Mirrors SensorApplyStageStore.inPuckGens directly and is true only when that flag is set.
   */
  val isSensorReady: Boolean
    get() =
        if (SensorApplyStageStore.getInPuckGens()) {
          true
        } else {
          false
        }

  /**
   * The caller supplies the receiver id here, whereas warm-up tracking uses the fixed id. Only
   * WARMUP transitions act; READY and every other state are ignored.
   */
  fun initiateSensorEventsTracking(receiverId: String) {
    val sensorStateEventsFlow =
        SensorBaseRepository.getSensorStateEventsAsFlow(receiverId = receiverId)

    sensorStateEventsFlow.onEach { sensorStateChangeEvent ->
      if (sensorStateChangeEvent is ACSensorStateChangeEvent) {
        val sensorState = sensorStateChangeEvent.sensorState.sensorLifeState
        when (sensorState) {
          SensorLifeState.WARMUP -> {
            updateReadinessState()
          }
          SensorLifeState.READY -> {}
          else -> {}
        }
      }
    }.launchIn(viewModelScope)
  }

  /**
   * The counter is seeded from the saved "WARMUP_REMAINING_MINUTES" value, or 60 when nothing is
   * stored, so a number exists before the first countdown event arrives.
   */
  fun initiateWarmupTracking() {
    val remainingMinutes =
        AppPreferences.AppPreferencesBuilder().build().getInt("WARMUP_REMAINING_MINUTES", 60)

    _counterLiveData.setValue(Event2(remainingMinutes))

    SensorBaseRepository.getWarmupCountDownAsFlow(RECEIVER_ID_PHYSICAL_SENSOR_ACTIVATION_VIEWMODEL)
        .onEach { amSensorWarmingUpEvent ->
          if (amSensorWarmingUpEvent is AMSensorWarmingUpEvent) {
            val remainingMinutes = amSensorWarmingUpEvent.remainingMinutes
            // A positive value updates the counter, zero finishes warm-up and a negative value is
            // dropped. For example, 5 publishes 5 and 0 calls finishWarmup.
            if (remainingMinutes > 0) {
              _counterLiveData.setValue(Event2(remainingMinutes))
            } else if (remainingMinutes == 0) {
              finishWarmup()
            }
          }
        }
        .launchIn(viewModelScope)

    // A warm-up-complete alarm also finishes warm-up, so finishWarmup can run twice if a zero
    // countdown and this event both arrive.
    SensorBaseRepository.getAlarmServiceEventsAsFlow(
            RECEIVER_ID_PHYSICAL_SENSOR_ACTIVATION_VIEWMODEL)
        .onEach {
          if (it is AMSensorWarmupCompleteEvent) {
            finishWarmup()
          }
        }
        .launchIn(viewModelScope)
  }

  val isBluetoothEnabled: Boolean
    get() {
      return BluetoothUtils.isBluetoothEnabled()
    }

  val isLibreAccountLinked: Boolean
    get() {
      return libreAccountManager.isAccountLinked()
    }

  val warmupCompleted: LiveData<Event2<Boolean>>
    get() = _isWarmupCompleted

  /** True once finishWarmup has published the completion. */
  fun isWarmUpComplete(): Boolean = _isWarmupCompleted.value?.peekContent() == true

  /**
   * Flags are cleared first, then only the first matching branch runs, in the order terms of use,
   * privacy notice, phone warnings. Each branch emits a different StageMarker (Pending, Failed,
   * Completed), and when no update exists nothing is emitted.
   */
  fun navigateToNextAgreement() {
    clearAgreementFlags()
    if (agreementsManager.termsOfUseAgreementUpdate) {
      SensorApplyStageStore.setStage(SensorApplyStageStore.Stage.NavigateTermsOfUseNotice)
      agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateTermsOfUseNotice
      StartUpManager.setDestination(StartUpManager.Destination.NavigateAgreements)
      libreAccountManager.setAgreementsAccepted(false)
      _newSensorApplyLiveData.setValue(StageMarker.Pending)
    } else if (agreementsManager.privacyNoticeAgreementUpdate) {
      SensorApplyStageStore.setStage(SensorApplyStageStore.Stage.NavigatePrivacyNotice)
      agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigatePrivacyNotice
      StartUpManager.setDestination(StartUpManager.Destination.NavigateAgreements)
      libreAccountManager.setAgreementsAccepted(false)
      _newSensorApplyLiveData.setValue(StageMarker.Failed)
    } else if (agreementsManager.phoneWarningsUpdate) {
      SensorApplyStageStore.setStage(SensorApplyStageStore.Stage.NavigatePhoneWarningsNotice)
      agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigatePhoneWarningsNotice
      StartUpManager.setDestination(StartUpManager.Destination.NavigateAgreements)
      libreAccountManager.setAgreementsAccepted(false)
      _newSensorApplyLiveData.setValue(StageMarker.Completed)
    }
  }

  /**
   * Records sensor results as the startup destination and WarmUp as the apply stage.
   */
  fun onWarmUpStarted() {
    StartUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
    SensorApplyStageStore.setStage(SensorApplyStageStore.Stage.WarmUp)
  }

  fun unregisterSensorActivation() = unregisterReceiver(RECEIVER_ID_PHYSICAL_SENSOR_ACTIVATION_VIEWMODEL)

  fun unregisterReceiver(receiverId: String) {
    eventBus.unRegisterReceiver(receiverId)
  }

  /**
   * When Bluetooth is off, the waiting flag is raised and BluetoothDisabled is published;
   * otherwise Ready is published.
   */
  private fun updateReadinessState() =
      if (!isBluetoothEnabled) {
        waitingUserActionOnBluetoothDialog = true
        _isReadyToWarmUpLiveData.setValue(Event2(WarmUpReadinessState.BluetoothDisabled))
      } else {
        _isReadyToWarmUpLiveData.setValue(Event2(WarmUpReadinessState.Ready))
      }

  /**
   * Resets only the acceptances whose agreement has an update, leaving every other acceptance
   * unchanged.
   */
  private fun clearAgreementFlags() {
    if (agreementsManager.termsOfUseAgreementUpdate) {
      agreementsManager.hasAcceptedTermsOfUse = false
    }
    if (agreementsManager.privacyNoticeAgreementUpdate) {
      agreementsManager.hasAcceptedPrivacyNotice = false
    }
    if (agreementsManager.phoneWarningsUpdate) {
      agreementsManager.hasAcceptedPhoneWarningsNotice = false
    }
  }

  /**
   * The completion event is published before the receiver id is unsubscribed, and the foreground
   * service is updated last, after the startup destination has moved to sensor results.
   */
  private fun finishWarmup() {
    startUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
    _isWarmupCompleted.setValue(Event2(true))
    SensorBaseRepository.unsubscribeFromEventBus(
        receiverId = RECEIVER_ID_PHYSICAL_SENSOR_ACTIVATION_VIEWMODEL)
    Bootstrapper.updateForegroundService()
  }
}
