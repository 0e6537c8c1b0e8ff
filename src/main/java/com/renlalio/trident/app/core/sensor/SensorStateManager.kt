/*
 * Keeps one in-memory SensorState for the current glucose sensor. It is seeded at construction
 * from preferences and the stored sensor entity, then changed by database, alarm and
 * mobile-service events that arrive through the two update overloads. Only activation replaces the
 * whole state, through setSensorState, which also writes it to preferences. Other events change
 * fields of the current object in place and do nothing while no state is loaded. When a sensor
 * ends or reports an error, it checks reading counts and BLE disconnects, records app events and
 * sends analytics bundles through ServiceDirectory.
 */
package com.renlalio.trident.app.core.sensor

import android.os.Bundle
import com.renlalio.trident.app.core.state.CorePreferences
import com.renlalio.trident.app.database.managers.AppEventManager
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.entities.BleEventType
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorEndedEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmingUpEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmupCompleteEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWearDurationUpdateEvent
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.eventbus.Event
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.mobileservices.MSEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DeviceActivatedEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DisconnectEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3ESACheckEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SensorErrorEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.libre3SensorDriver
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.util.CurrentUser
import com.renlalio.trident.app.util.DateTimeHelper
import com.renlalio.trident.app.util.TimeOsFunctions
import app.glucose.ProductType
import app.glucose2.ErrorCategory
import app.glucose2.SensorInfo
import app.glucose2.SensorLifeState
import glucose.DBRealtimeReadingEvent
import glucose.DBSensorActivatedEvent
import events.AppErrorEvent
import java.time.ZonedDateTime
import kotlin.math.absoluteValue

/**
 * Building an instance reads the stored state at once, so preferences and, when a stored state
 * exists, SensorEntityManager are queried during construction.
 */
class SensorStateManager(
    private val timeOsFunctions: TimeOsFunctions,
    private val appCorePrefs: CorePreferences
) {
    private val TAG = SensorStateManager::class.java.name

    companion object {
        @Volatile
        private var INSTANCE: SensorStateManager? = null

        /**
         * The lock plus the volatile field make concurrent first calls share one instance. The
         * timeOsFunctions passed on the first call is kept, and arguments passed on later calls
         * are ignored.
         */
        fun getInstance(timeOsFunctions: TimeOsFunctions): SensorStateManager {
            // return the existing instance, or create the sensorStateManager if there is none yet
            return synchronized(this) {
                INSTANCE ?: SensorStateManager(
                    timeOsFunctions, appCorePrefs = Bootstrapper.getCorePreferences()
                ).also { INSTANCE = it }
            }
        }
    }

    /**
     * Null until a stored state is found or a sensor activation arrives. While it is null, every
     * safe-call write in update is skipped.
     */
    private var sensorState: SensorState?

    init {
        // A missing stored state leaves the field null, and nothing is logged.
        val state = loadSensorState()?.also {
            logI { "init: ${it.sensorId}" }
        }
        sensorState = state
    }

    /**
     * Both events are sent with the same bundle on every call, whatever endReason holds.
     */
    private fun analyticsSensorTerminated(endReason: String?, errorCode: String? = null) {
        val bundle = Bundle()
        bundle.putString("module", "sensor")
        bundle.putString("action", "terminate")
        bundle.putString("endReason", endReason)
        bundle.putString("errorCode", errorCode)
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_terminated", bundle)
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_terminated_expired", bundle)
        // The streaming report is keyed on errorCode, not endReason. A call with endReason
        // "sensorExpired" and errorCode "337" sends it.
        if (errorCode == "337") {
            analyticsReportSensorErrorStreaming("337")
        }
    }

    private fun analyticsReportSensorErrorStreaming(errorCode: String?) {
        val bundle = Bundle()
        bundle.putString("module", "sensor")
        bundle.putString("action", "stream")
        bundle.putString("errorCode", errorCode)
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_error_streaming", bundle)
    }

    private fun checkBleCharacterization() {
        // Records app events for a low share of BLE readings and for many BLE disconnects.
        val value: Triple<Boolean, Double, String>? = checkBLEDataLessThanFiftyPercent()
        val percentage = "" + value?.second
        // The id in the triple is used first, then the in-memory sensor id, then the id kept in
        // preferences. This gives the disconnect message an id even when the reading check
        // returned null.
        val sensorID = value?.third ?: sensorState?.sensorId ?: appCorePrefs.sensorId
        if (value?.first == true) {
            AppEventManager.addBlocking(
                BleEventType.BleDataCountLow.code,
                DateTimeHelper.currentDateTime(AppCore.timeOsFunctions).toDate(),
                CurrentUser.currentUser().id,
                "",
                "P Value = $percentage for sensor = $sensorID",
                false,
                0
            )
        }

        // This is reached whether or not the reading share was low.
        val disconnects: Int = checkNumBLEDisconnects()
        // The threshold is strict, so an app event is added only at six or more disconnects.
        if (disconnects > 5) {
            AppEventManager.addBlocking(
                BleEventType.BleDisconnectsHigh.code,
                DateTimeHelper.currentDateTime(AppCore.timeOsFunctions).toDate(),
                CurrentUser.currentUser().id,
                "",
                "$disconnects = number of BLE Disconnects,  for sensor = $sensorID ",
                false,
                0
            )
        }
    }

    /**
     * Returns a triple only when the share is low. It returns null when no sensor id or entity is
     * found, and also when the share is at least half.
     */
    private fun checkBLEDataLessThanFiftyPercent(): Triple<Boolean, Double, String>? {
        val sensorID = sensorState?.sensorId ?: appCorePrefs.sensorId ?: return null
        val sensorEntity = SensorEntityManager.getSensorById(sensorID) ?: return null
        val warmupDuration = sensorEntity.wearDuration
        val readings = GlucoseReadingManager.getReadingsBySerialNumber(sensorID)

        // Integer halving with a worked case: wearDuration 1001 gives 500, and 400 readings give
        // Triple(true, 400.0/1001, id). A wearDuration of 0 or 1 halves to 0, so the test is never
        // true and nothing is divided.
        if (readings.size < (warmupDuration / 2)) {
            return Triple(true, (readings.size.toDouble() / warmupDuration), sensorID)
        }
        return null
    }

    private fun checkNumBLEDisconnects(): Int {
        // The in-memory count wins, and the preferences count is used only when no state is
        // loaded.
        return sensorState?.bleDisconnectCount ?: appCorePrefs.bleDisconnectCount
    }

    /**
     * If no entity matches the stored sensorId, the state is returned without a sensor attached.
     * It is not dropped.
     */
    fun loadSensorState(): SensorState? {
        val state = loadUserPrefSensorState() ?: return null
        val sensorEntity = SensorEntityManager.getSensorById(state.sensorId)
            ?: return state
        state.sensor = getSensor(sensorEntity)
        return state
    }

    fun sensorState(state: SensorState?) {
        setSensorState(state)
    }

    /**
     * A null argument clears the in-memory state without touching preferences. Only a non-null
     * state is stored before it is assigned.
     */
    private fun setSensorState(sensorState: SensorState?) {
        if (sensorState != null) {
            store(sensorState)
        }
        this.sensorState = sensorState
    }

    /**
     * Copies entity fields into SensorInfo. The activation instant is placed in the device's
     * current time zone from timeOsFunctions, so the instant is kept and only the zone of the
     * displayed time changes.
     */
    private fun getSensor(entity: SensorEntity): SensorInfo {
        ProductType.fromProductType(entity.productType) ?: ProductType.OTHERS
        return SensorInfo(
            serialNumber = entity.serialNumber,
            deviceAddress = entity.sensorUID,
            productType = entity.productType,
            localization = entity.localization,
            generation = entity.generation,
            hardwareVersion = entity.hwVersion,
            softwareVersion = entity.swVersion,
            sensorActivationTimestampUTC = ZonedDateTime.ofInstant(entity.activationDateUTC.toInstant(), timeOsFunctions.getCurrentTimeZone().toZoneId()),
            wearDuration = entity.wearDuration,
            currentLifeCount = entity.currentLifeCount,
            status = entity.status
        )
    }

    /**
     * Reads the full state from preferences and logs every field when one exists.
     */
    private fun loadUserPrefSensorState(): SensorState? {
        val fullState = appCorePrefs.getFullSensorState()?.also {
            logI {
                "UserDefault fetch -\n sensorId: ${it.sensorId}\n state: ${it.state}\n sensorState: ${it.sensorLifeState}" +
                    "\n sensorError: ${it.sensorError}\n esaCheck: ${it.esaCheck}\n remainingWarmup: ${it.remainingWarmup}" +
                    "\n remainingWear: ${it.remainingWear}\n paired: ${it.paired}\n naiEnabled: ${it.naiEnabled}\n"
            }
        }
        return fullState
    }

    /**
     * This is the only place in the class that writes to preferences. Field changes made in update
     * stay in memory until setSensorState runs again.
     */
    private fun store(state: SensorState) {
        appCorePrefs.setFullSensorState(state)
    }

    fun getSensorState(): SensorState? {
        return sensorState
    }

    /**
     * Event types not matched below fall through to the closing log without changing anything.
     */
    fun update(event: Event) {
        logI { "update: $event" }
        val sensorEntity: SensorEntity?
        when (event) {
            is DBSensorActivatedEvent -> {
                logI { "update DBSensorActivatedEvent: event.serialNumber ${event.serialNumber}" }
                sensorEntity = SensorEntityManager.getSensorById(event.serialNumber) ?: return
                // Whole minutes since activation, made positive. A worked case: activation 90
                // minutes ago gives 5400 seconds, and 5400/60 is 90. A future activation time also
                // yields a positive count.
                val currentLifeCount = (((AppClock.currentTimeSeconds() - event.activationDateUTC.time / 1000) / 60).toInt()).absoluteValue
                logI {
                    "update currentLifeCount: $currentLifeCount sensorEntity.activationDate ${sensorEntity.activationDateUTC}" +
                        "  sensorEntity.activationDate.time ${sensorEntity.activationDateUTC.time}"
                }
                sensorState?.paired = true
                sensorState?.sensorId = event.serialNumber
                var state = SensorState.SensorStateValue.SENSOR_WARMUP
                var sensorLifeState = SensorLifeState.WARMUP
                var sensorError = SensorState.SensorError.SENSOR_IN_WARMUP
                // With warmupDuration 60 and a count of 90, the sensor is READY, but state stays
                // SENSOR_WARMUP unless the expiry branch below changes it.
                if (currentLifeCount >= event.warmupDuration) {
                    sensorLifeState = SensorLifeState.READY
                    sensorError = SensorState.SensorError.SENSOR_NO_ERROR
                }
                // The expiry test uses the entity's wearDuration, and a count equal to it is not
                // yet expired. This branch also sends the termination analytics with code 337.
                if (currentLifeCount > sensorEntity.wearDuration) {
                    sensorState?.sensorLifeState = SensorLifeState.EXPIRED
                    state = SensorState.SensorStateValue.SENSOR_ENDED
                    sensorLifeState = SensorLifeState.EXPIRED
                    sensorError = SensorState.SensorError.SENSOR_EXPIRED
                    sensorState?.paired = false
                    analyticsSensorTerminated("sensorExpired", "337")
                }
                // remainingWarmup floors at 0. remainingWear uses the event's wearDuration and can
                // go negative: a wear of 100 with a count of 120 gives -20. This object is always
                // stored with paired true and the disconnect count reset to 0.
                val newSensorState = SensorState(
                    state = state,
                    sensorId = event.serialNumber,
                    sensorLifeState = sensorLifeState,
                    sensorError = sensorError,
                    esaCheck = 0,
                    remainingWarmup = if (currentLifeCount >= event.warmupDuration) 0 else (event.warmupDuration - currentLifeCount),
                    remainingWear = event.wearDuration - currentLifeCount,
                    paired = true,
                    naiEnabled = false,
                    sensor = getSensor(sensorEntity),
                    bleDisconnectCount = 0
                )
                // This replaces the object that the two lines above changed, so only this new
                // state is stored. The error set on the next line matches the stored one.
                setSensorState(newSensorState)
                sensorState?.sensorError = sensorError
            }
            is DBRealtimeReadingEvent -> {
                sensorState?.paired = true
                // A reading of zero or below leaves any earlier error in place, although paired is
                // still set.
                if (event.currentGlucose > 0) {
                    sensorState?.sensorError = SensorState.SensorError.SENSOR_NO_ERROR
                }
            }
            is AMSensorWarmingUpEvent -> {
                logI { "AMSensorWarmingUpEvent: ${event.remainingMinutes}" }
                sensorState?.sensorLifeState = SensorLifeState.WARMUP
                sensorState?.remainingWarmup = event.remainingMinutes
                // The streaming report with code 385 is sent on every warm-up event, even when no
                // state is loaded.
                analyticsReportSensorErrorStreaming("385")
            }
            is AMSensorWarmupCompleteEvent -> {
                sensorState?.sensorLifeState = SensorLifeState.READY
                sensorState?.remainingWarmup = 0
            }
            is AMSensorWearDurationUpdateEvent -> {
                logI { "AMSensorWearDurationUpdateEvent: ${event.remainingWearDuration}" }
                sensorState?.remainingWear = event.remainingWearDuration
            }
            is AMSensorEndedEvent -> {
                sensorState?.sensorLifeState = SensorLifeState.EXPIRED
                sensorState?.remainingWear = 0
                // The BLE checks run after the expiry fields are set. The RSSI check then runs on
                // the Libre 3 driver whether or not a state exists.
                checkBleCharacterization()
                libre3SensorDriver.runAvgRssiErrorCheck()
            }
        }
        // The fields are copied into locals so the log shows the state as it was when update
        // finished.
        val sensorLifeState: SensorLifeState? = sensorState?.sensorLifeState
        val sensorError: SensorState.SensorError? = sensorState?.sensorError
        val remainingWarmup: Int? = sensorState?.remainingWarmup
        val remainingWear: Int? = sensorState?.remainingWear
        logI { "sensorState: $sensorLifeState sensorError: $sensorError remainingWarmup: $remainingWarmup remainingWear: $remainingWear" }
    }

    /**
     * Changes here only touch the in-memory state. The ESA branch also posts an error event on the
     * bus.
     */
    fun update(msEvent: MSEvent) {
        when (msEvent) {
            is MSLibre3DeviceActivatedEvent -> {
                sensorState?.paired = true
                sensorState?.sensorId = msEvent.serialNumber
                logI { "MSLibre3DeviceActivatedEvent: ${msEvent.serialNumber}" }
            }
            is MSLibre3DisconnectEvent -> {
                sensorState?.paired = false
                sensorState?.sensorId = ""
                sensorState?.sensorError = SensorState.SensorError.SENSOR_TRANSMISSION_ERROR
                // Each disconnect raises the in-memory count by one from whichever source
                // checkNumBLEDisconnects uses. When no state is loaded, nothing is counted.
                sensorState?.bleDisconnectCount = checkNumBLEDisconnects() + 1
                logI { "MSLibre3DisconnectEvent: ${msEvent.serialNumber}" }
            }
            is MSLibre3SensorErrorEvent -> {
                logI { "MSLibre3SensorErrorEvent: ${msEvent.errorCode}" }
                sensorState?.sensorError = SensorState.from(msEvent)
                sensorState?.paired = false
                // This runs before sensorId is cleared on the next line, so the checks look up the
                // sensor that just reported the error.
                checkBleCharacterization()
                sensorState?.sensorId = ""
                sensorState?.state = SensorState.SensorStateValue.SENSOR_ENDED
                sensorState?.sensorLifeState = SensorLifeState.ENDED
                logI { "MSLibre3SessionEndEvent: state is - ${sensorState?.sensorLifeState} " }
            }
            is MSLibre3ESACheckEvent -> {
                logI { "update MSLibre3ESACheckEvent remainingDurationMinutes ${msEvent.remainingDurationMinutes} serialNumber ${msEvent.serialNumber}" }
                sensorState?.sensorError = SensorState.SensorError.SENSOR_ESA_CHECK
                sensorState?.esaCheck = msEvent.remainingDurationMinutes
                val captureEsaStatus = sensorState?.esaCheck
                val captureEsaError = sensorState?.sensorError

                logI { "update MSLibre3ESACheckEvent esaCheck $captureEsaStatus Error: $captureEsaError" }

                // The prompt goes out only when an active sensor exists and its serial number
                // equals the event's. A null active sensor or a different serial posts nothing,
                // but the ESA fields above are still set.
                val activeSensor = SensorEntityManager.getActiveSensor()
                val activeSensorId = activeSensor?.serialNumber

                if (activeSensorId != null && msEvent.serialNumber == activeSensorId) {
                    EventBus.getInstance().sendEvent(
                        AppErrorEvent(
                            message = activeSensorId,
                            code = 380,
                            category = ErrorCategory.SensorException.code,
                            isPromptUser = true
                        )
                    )
                }
            }
        }
    }
}
