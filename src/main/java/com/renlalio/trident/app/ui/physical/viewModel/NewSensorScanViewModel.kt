/*
 * Drives the NFC scan of a new sensor and turns the result into screen states. startScan queues an
 * optional transition screen followed by a reset, while activateTag runs the tag through the
 * device service adaptor on a background coroutine. The activation response then takes one of
 * three paths: an error state from reportActivationError, an already-started error for a joined
 * sensor, or a warmup state for a fresh start. Each path also plays an NFC sound, writes analytics
 * and stores values in prefs. Every outcome reaches the UI through the single buffered scanState
 * channel, so the collector sees states in the order they were queued.
 */
package com.renlalio.trident.app.ui.physical.viewModel

import android.content.SharedPreferences
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.database.managers.AppConfigRepository
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.core.ApplicationCore
import com.renlalio.trident.app.frameworks.mobileservices.DeviceServiceAdaptor
import com.renlalio.trident.app.frameworks.mobileservices.ServiceAdaptor
import com.renlalio.trident.app.frameworks.mobileservices.libre3.MSLibre3ActivationResponse
import com.renlalio.trident.app.frameworks.mobileservices.libre3.libre3ActivateParam
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.Analytics
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.services.sound.NfcSoundController
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.startup.AppStartListener
import com.renlalio.trident.app.startup.ForegroundServiceHandler
import com.renlalio.trident.app.ui.common.Event2
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.ConnectivityProvider
import com.renlalio.trident.app.util.ConnectivityUtil
import com.renlalio.trident.app.util.PermissionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask

/**
 * Every dependency defaults to an application-wide instance, and each one can be replaced by
 * passing another object to the constructor.
 */
class NewSensorScanViewModel(
    private val soundController: NfcSoundController = ServiceDirectory.INSTANCE.soundController,
    private val analyticsManager: Analytics = ServiceDirectory.INSTANCE.analyticsManager,
    private val serviceAdaptor: DeviceServiceAdaptor = ServiceAdaptor.getInstance(),
    private val appCore: ApplicationCore = AppCore,
    private val appConfigManager: AppConfigRepository = AppConfigManager,
    private val libreAccountManager: LibreAccountManager = Bootstrapper.getLibreAccountManager(),
    private val prefs: SharedPreferences = AppPreferences.AppPreferencesBuilder().build(),
    private val foregroundServiceHandler: ForegroundServiceHandler = Bootstrapper,
    private val shallowSensorCache: AppStartListener = Bootstrapper,
    private val connectivityUtil: ConnectivityProvider = ConnectivityUtil,
) : ViewModel() {

    private val TAG = NewSensorScanViewModel::class.java.name
    private val RECEIVER_ID_PHYSICAL_NEW_SENSOR_SCAN_VIEW_MODEL = "RECEIVER_ID_PHYSICAL_NEW_SENSOR_SCAN_VIEW_MODEL"

    /**
     * The screen reacts to these states. TransitionType separates the general transition queued by
     * startScan from the Bluetooth transition queued after a warmup start while the device is not
     * connected.
     */
    sealed class SensorScanState {
        object ResetState : SensorScanState()
        object WarmupState : SensorScanState()
        class TransitionState(val type: TransitionType) : SensorScanState()
        class ErrorState(val error: SensorState.SensorError) : SensorScanState()
        enum class TransitionType { BLUETOOTH, TRANSITION }
    }

    /**
     * trySend never suspends: once five states are waiting undelivered, later ones are dropped
     * rather than queued. The longest single burst is two states, for example ErrorState followed
     * by ResetState, or TransitionState followed by WarmupState.
     */
    private val _scanState = Channel<SensorScanState>(capacity = 5)
    val scanState: ReceiveChannel<SensorScanState> = _scanState

    private val testDataLoadedMutableLiveData = MutableLiveData<Event2<Boolean>>()

    /**
     * Builds the "nfc_scan" bundle and posts it two seconds later on a one-shot Timer. For
     * example, reportActivationError(1) produces isNFCSuccessful "TRUE", errorCode "367" and type
     * "sensorStart".
     */
    private fun sendScanEvent(isNfcSuccessful: String, errorCode: String?, type: String) {
        val bundle = Bundle().apply {
            putString(
                "module",
                "sensor",
            )
            putString(
                "action",
                "scan",
            )
            putString(
                "isNFCSuccessful",
                isNfcSuccessful,
            )
            putString(
                "type",
                type,
            )
            if (errorCode != null) {
                putString(
                    "errorCode",
                    errorCode,
                )
            }
            // This runs while the bundle is being built, so every scan that carries an error code
            // logs the auth-failure events immediately, before the delayed nfc_scan event.
            if(errorCode!=null){
                logAuthFailure()
            }
        }
        // Each call creates its own Timer thread, and cancel() inside run() ends that thread after
        // the single firing.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                analyticsManager.event("nfc_scan", bundle)
                timer.cancel()
            }
        }, 2000)
    }

    /**
     * Sends through ServiceDirectory.INSTANCE.analyticsManager directly, so an Analytics instance
     * passed to the constructor does not receive these two events.
     */
    private fun logAuthFailure() {
        val bundle = Bundle().apply {
            putString(
                "module",
                "sensor",
            )
            putString(
                "action",
                "authenticationFailure",
            )
            putString(
                "type",
                "NFCAuthFailure",
            )
        }
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_auth_failure", bundle)
        ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException(
            AnalyticsKeys.AuthFailureType.SensorAuthFailure.key,
            bundle)
    }

    /**
     * Only reads "SENSOR_TRANSITION_SHOWN_STATE", which defaults to false when absent, and never
     * writes it. A linked account therefore gets the transition on every call until something else
     * stores true. ResetState is always queued afterwards.
     */
    private fun emitInitialScanState() {
        val alreadyShown = this.prefs.getBoolean(
            "SENSOR_TRANSITION_SHOWN_STATE",
            false
        )
        val hasAccount = libreAccountManager.isAccountLinked()
        if (hasAccount && !alreadyShown) {
            _scanState.trySend(
                SensorScanState.TransitionState(
                    SensorScanState.TransitionType.TRANSITION,
                )
            )
        }

        _scanState.trySend(SensorScanState.ResetState)
    }

    /**
     * Physically must be on a background thread
     */
    private fun requestActivation(tag: Tag): MSLibre3ActivationResponse {
        // On Android, NfcV.get returns null for a tag that does not support NfcV, and that value
        // is passed into the parameters unchanged.
        val tnfcV = NfcV.get(tag)
        val blueToothId = appCore.getSensorState()?.sensor?.deviceAddress

        // The serial number comes from the current sensor state first and falls back to the active
        // sensor in the account's domain data, so it can still be null.
        val serialNumber = appCore.getSensorState()?.sensor?.serialNumber
            ?: libreAccountManager.getDomainData()?.activeSensor

        val marketLevel = appConfigManager.findByName(AppConfigConstKeys.UserSettingsKeys.MarketLevel.toString())
        // A missing market-level setting gives 0. A configValue that is not a plain integer makes
        // Integer.valueOf throw NumberFormatException out of this coroutine.
        val market = marketLevel?.let { Integer.valueOf(it.configValue) } ?: 0

        // A zero receiver id flips the account-less flag and rereads AppCore.getReceiverID(). If it is
        // still zero, this returns a non-activated response without calling the service.
        var receiverId = appCore.getReceiverID().toUInt()
        if (receiverId == 0u) {
            if (LibreAccountManager.isAccountlessUser()) {
                Logger.error(
                    TAG,
                    "getActivationResponse error. (receiverId == 0) isAccountLessUser"
                )
                LibreAccountManager.setAccountLessUser(false)
                // Reading as Int and converting to UInt keeps the bit pattern. For example, -1
                // becomes 4294967295 here, and receiverId.toInt() below turns it back into -1.
                val unboxedReceiverId = AppCore.getReceiverID().toInt()
                receiverId = unboxedReceiverId.toUInt()
                if (unboxedReceiverId == 0) {
                    Logger.error(
                        TAG,
                        "getActivationResponse error. (receiverId == 0). isAccountLessUser. (unboxedReceiverId == 0)",
                    )
                    return MSLibre3ActivationResponse(false, 3, null)
                }
            } else {
                Logger.error(
                    TAG,
                    "getActivationResponse error. (receiverId == 0) !isAccountLessUser"
                )
                LibreAccountManager.setAccountLessUser(true)
                val unboxedReceiverId = AppCore.getReceiverID().toInt()
                receiverId = unboxedReceiverId.toUInt()
                if (unboxedReceiverId == 0) {
                    Logger.error(
                        TAG,
                        "getActivationResponse error. (receiverId == 0). !isAccountLessUser. (unboxedReceiverId == 0)",
                    )
                    return MSLibre3ActivationResponse(false, 3, null)
                }
            }
        }

        val receiverIdString = receiverId.toString()

        StringBuilder().append("getActivationResponse Using receiverId ").append(receiverIdString)

        val params = libre3ActivateParam(
            tnfcV,
            receiverId.toInt(),
            blueToothId,
            market,
            serialNumber,
            appCore.getLastUsedSensors(),
            appCore.getSupportedPuckGenerations(),
        )

        // The result is cast to MSLibre3ActivationResponse, so any other response type throws
        // ClassCastException in the coroutine.
        val response = serviceAdaptor.activateDevice(3, params)

        return (response as MSLibre3ActivationResponse)
    }

    /**
     * Maps a nonzero activation code to an analytics error code, an error sound and an ErrorState.
     * A code outside 1, 2, 3, 5, 6 and 7, such as 4, does nothing here, and activateTag still
     * follows it with ResetState.
     */
    private fun reportActivationError(code: Int) {
        when (code) {
            1 -> {
                // sensor not compatible
                sendScanEvent("TRUE", "367", "sensorStart")
                this.soundController.playNfcScanError()
                _scanState.trySend(
                    SensorScanState.ErrorState(
                        SensorState.SensorError.SENSOR_NOT_COMPATIBLE
                    )
                )
            }

            2 -> {
                // sensor is terminated
                sendScanEvent("TRUE", "365", "sensorStart")
                // Besides reporting the error, code 2 marks the sensor status as "FALSE" and
                // clears the serial-number analytics property.
                analyticsManager.property(Properties.SensorProperty.SENSOR_STATUS.key, "FALSE")
                analyticsManager.property(
                    Properties.SensorProperty.SENSOR_SERIAL_NUMBER.key,
                    null
                )
                this.soundController.playNfcScanError()
                _scanState.trySend(
                    SensorScanState.ErrorState(
                        SensorState.SensorError.SENSOR_TERMINATED
                    )
                )
            }

            3 -> {
                // unable to communicate with the sensor
                soundController.playNfcScanError()
                // Code 3 is the only one reported with isNFCSuccessful "FALSE"; every other mapped
                // code reports "TRUE".
                sendScanEvent("FALSE", "335", "sensorStart")
                _scanState.trySend(
                    SensorScanState.ErrorState(
                        SensorState.SensorError.SENSOR_TRANSMISSION_ERROR
                    )
                )
            }

            5 -> {
                // we are trying to join someone else's sensor
                sendScanEvent("TRUE", "372", "sensorStart")
                this.soundController.playNfcScanError()
                _scanState.trySend(
                    SensorScanState.ErrorState(
                        SensorState.SensorError.SENSOR_NOT_YOURS
                    )
                )
            }

            6 -> {
                // The analytics code "366" is paired with SENSOR_INSERTION_FAILURE.
                sendScanEvent("TRUE", "366", "sensorStart")
                this.soundController.playNfcScanError()
                _scanState.trySend(
                    SensorScanState.ErrorState(
                        SensorState.SensorError.SENSOR_INSERTION_FAILURE
                    )
                )
            }

            7 -> {
                // The state is queued before the event and the sound, which only changes timing:
                // the nfc_scan event is delayed two seconds in every case.
                _scanState.trySend(
                    SensorScanState.ErrorState(
                        SensorState.SensorError.SENSOR_EXPIRED
                    )
                )
                sendScanEvent("TRUE", "337", "sensorStart")
                this.soundController.playNfcScanError()
            }
        }
    }

    /**
     * Entry point for a scanned tag. A null tag is handled on the caller's thread with a
     * transmission error and a reset, and nothing is sent to the service.
     */
    fun activateTag(tag: Tag?) {
        if (tag == null) {
            soundController.playNfcScanError()
            _scanState.trySend(
                SensorScanState.ErrorState(
                    SensorState.SensorError.SENSOR_TRANSMISSION_ERROR,
                ),
            )
            _scanState.trySend(SensorScanState.ResetState)

            return
        }

        // Launched on Dispatchers.Default because requestActivation must run off the main thread.
        // Using viewModelScope cancels the work when the view model is cleared.
        viewModelScope.launch(Dispatchers.Default) {
            val mSActivationResponse = requestActivation(tag)
            val libre3ActivationResponse = mSActivationResponse

            StringBuilder().append("activateTagAsync ActivationResponse, hasJoinedActivatedSensor ")
                .append(libre3ActivationResponse.hasJoinedActivatedSensor())

            val nfcStatsBundle = Bundle().apply {
                val nfcStats = libre3ActivationResponse.nfcStats
                nfcStats?.let {
                    if (it.connect) {
                        putString("connect", "fail")
                    }

                    if (it.close) {
                        putString("close", "fail")
                    }

                    putLong(
                        "durationMillis", it.durationMillis
                    )

                    putInt("transceiveFail", it.transceiveFail)
                    putInt("transceiveSuccess", it.transceiveSuccess)
                    putInt(
                        "transceiveWrongLengthCount", it.transceiveWrongLength
                    )
                }
            }

            // This runs before the error-code check, so an activated response that also carries an
            // error code still records sensor_started. The status property is "TRUE" when the
            // first stored sensor has a nonzero status. With no stored sensors, the latest sensor
            // is used instead.
            val isActivated = libre3ActivationResponse.isActivated
            if (isActivated) {
                this@NewSensorScanViewModel.analyticsManager.event(
                    "sensor_started",
                )
                val sensors = SensorEntityManager.getAllSensors().toList()
                if (sensors.isNotEmpty()) {
                    analyticsManager.property(
                        Properties.SensorProperty.SENSOR_STATUS.key,
                        (sensors.first().status != 0).toString().uppercase()
                    )
                    analyticsManager.property(
                        Properties.SensorProperty.SENSOR_SERIAL_NUMBER.key,
                        sensors.first().serialNumber
                    )
                } else if (SensorEntityManager.getLatestSensor() != null) {
                    val latestSensor = SensorEntityManager.getLatestSensor()
                    analyticsManager.property(
                        Properties.SensorProperty.SENSOR_STATUS.key,
                        ((latestSensor?.status != 0)).toString().uppercase()
                    )
                    analyticsManager.property(
                        Properties.SensorProperty.SENSOR_SERIAL_NUMBER.key, latestSensor?.serialNumber
                    )
                }
            }

            // A nonzero code ends the coroutine after the error and a reset. The wear end time,
            // the foreground state and both prefs keys below are then left untouched.
            if (mSActivationResponse.errorCode != 0) {
                Logger.diagnoseLog(
                    TAG, "Activation response code: " + mSActivationResponse.errorCode,
                )
                reportActivationError(mSActivationResponse.errorCode)
                _scanState.trySend(SensorScanState.ResetState)
                return@launch
            }
            // The end of wear is recorded for both a fresh start and a joined sensor, before the
            // two paths split.
            shallowSensorCache.setSensorEndingAt(
                mSActivationResponse.activationTime, mSActivationResponse.wearDuration
            )

            // setForeground(false) is called in every case except one:
            // PermissionUtils.isExactAlarmAllowed() is true, the device is not connected, and
            // checkAlarmPermission() is also true.
            val isExactAlarmAllowed = PermissionUtils.checkAlarmPermission()

            if (PermissionUtils.isExactAlarmAllowed()) {
                if (connectivityUtil.isConnected()) {
                    foregroundServiceHandler.setForeground(false)
                } else if (!isExactAlarmAllowed) {
                    foregroundServiceHandler.setForeground(false)
                }
            } else {
                foregroundServiceHandler.setForeground(false)
            }

            // sensor was already activated and has been joined
            if (mSActivationResponse.hasJoinedActivatedSensor()) {
                // For a joined sensor, the "displayVitaminCDialog" flag is set to false, the error
                // sound plays and the remaining warmup is still stored. The screen receives
                // SENSOR_ALREADY_STARTED with no ResetState after it. commit() writes
                // synchronously, which is acceptable on this background dispatcher.
                prefs.edit()
                    .putBoolean("displayVitaminCDialog", false)
                    .commit()
                soundController.playNfcScanError()
                StringBuilder()
                    .append("activateTagAsync ActivationResponse (mSActivationResponse.errorCode = SensorState.SensorError.SENSOR_ALREADY_STARTED mSActivationResponse.errorCode ")
                    .append(mSActivationResponse.errorCode)
                    .append(" remainingWarmup ")
                    .append(mSActivationResponse.remainingWarmup)
                this@NewSensorScanViewModel.prefs.edit()
                    .putInt(
                        "WARMUP_REMAINING_MINUTES",
                        mSActivationResponse.remainingWarmup
                    ).commit()
                _scanState.trySend(
                    SensorScanState.ErrorState(
                        SensorState.SensorError.SENSOR_ALREADY_STARTED
                    )
                )
                return@launch
            }

            // Only a fresh activation reaches this line and sets the flag to true.
            prefs.edit().putBoolean("displayVitaminCDialog", true)
                .commit()

            // If the patch is not in warmup, the coroutine ends here with no further state queued
            // for the screen.
            if (mSActivationResponse.isPatchInWarmup()) {
                val minutesLeft = mSActivationResponse.remainingWarmup
                StringBuilder().append("First time activation, patch is in warmup.  Remaining minutes is ")
                    .append(minutesLeft)
                prefs.edit().putInt(
                    "WARMUP_REMAINING_MINUTES",
                    minutesLeft
                ).commit()
                soundController.playNfcScanSuccess()
                // A Bluetooth transition needs a disconnected device. When
                // PermissionUtils.isExactAlarmAllowed() is true, it also needs
                // checkAlarmPermission() to be true. It is queued before WarmupState, so the
                // screen receives it first.
                if (PermissionUtils.isExactAlarmAllowed()) {
                    if (!connectivityUtil.isConnected() && isExactAlarmAllowed) {
                        _scanState.trySend(
                            SensorScanState.TransitionState(SensorScanState.TransitionType.BLUETOOTH)
                        )
                    }
                } else if (!connectivityUtil.isConnected()) {
                    _scanState.trySend(
                        SensorScanState.TransitionState(SensorScanState.TransitionType.BLUETOOTH)
                    )
                }
                _scanState.trySend(SensorScanState.WarmupState)

                analyticsManager.event(AnalyticsKeys.Sensor.SCAN_RESULTS_IN_STARTING_SENSOR.key)
                analyticsManager.property(
                    Properties.SensorType.ACTIVE_SENSOR_TYPE.key,
                    "FSL3"
                )
                analyticsManager.property("sensor_status", "TRUE")
                analyticsManager.property(Properties.SensorType.SENSOR_TYPE.key, "FSL3")
                // Passes no error code, so a successful start never logs the auth-failure events.
                sendScanEvent("TRUE", null, "sensorStart")

                val sensors = SensorEntityManager.getAllSensors().toList()
                if (sensors.isNotEmpty()) {
                    analyticsManager.property(
                        "sensor_serial_number",
                        sensors.first().serialNumber
                    )
                    // This status value is lowercase "true" or "false", while the activated branch
                    // above writes the same property in uppercase.
                    analyticsManager.property(
                        "sensor_status",
                        (sensors.first().status != 0).toString()
                    )
                }
            }
        }
    }

    /**
     * The screen calls this to queue its first states. activateTag does not call it.
     */
    fun startScan() {
        emitInitialScanState()
    }

    fun updateForegroundService() {
        // only on Android 13+
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            // On earlier releases this call does nothing, and the foreground state changes only
            // through activateTag.
            foregroundServiceHandler.setForeground(false)
        }
    }
}
