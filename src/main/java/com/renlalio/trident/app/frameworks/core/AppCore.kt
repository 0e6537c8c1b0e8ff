/*
 * Acts as the app's central hub between event producers and the state managers. It subscribes to
 * the RxEventBus for database, alarm-manager and mobile-service events, applies each one to the
 * sensor, application, phone, current-reading or alarm manager, and republishes the result as
 * AC*ChangeEvent objects. Listeners receive these events without reading the managers directly.
 * subscribeToEventBus must run before anything arrives, and unsubscribeFromEventBus removes the
 * same three registrations. The object also caches the supported puck generations, keeps a short
 * list of recently used sensor serials, and forwards phone Bluetooth state and sensor termination
 * to the managers and the service adaptor.
 */
package com.renlalio.trident.app.frameworks.core

import android.bluetooth.BluetoothAdapter
import android.os.Bundle

import com.renlalio.trident.app.core.AppCoreEvents.ACApplicationStateChangeEvent
import com.renlalio.trident.app.core.AppCoreEvents.ACCurrentReadingChangeEvent
import com.renlalio.trident.app.core.AppCoreEvents.ACPhoneStateChangeEvent
import com.renlalio.trident.app.core.AppCoreEvents.ACSensorStateChangeEvent
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys.UserSettingsKeys
import com.renlalio.trident.app.core.currentreading.ACCurrentReadingManager
import com.renlalio.trident.app.core.managers.AlarmStatusManager
import com.renlalio.trident.app.core.managers.ApplicationStateManager
import com.renlalio.trident.app.core.managers.PhoneStateManager
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.core.sensor.SensorStateManager
import com.renlalio.trident.app.core.state.application.ApplicationStatus
import com.renlalio.trident.app.core.state.phone.PhoneState
import com.renlalio.trident.app.core.state.phone.PhoneState.PhoneService
import com.renlalio.trident.app.core.state.phone.PhoneState.PhoneServiceState
import com.renlalio.trident.app.core.state.phone.PhoneState.PhoneServiceState.DISABLE
import com.renlalio.trident.app.core.state.phone.PhoneState.PhoneServiceState.ENABLE
import com.renlalio.trident.app.database.DatabaseListener
import com.renlalio.trident.app.database.RealmDatabaseConfig.StorageKey.BLE_CONNECT
import com.renlalio.trident.app.database.managers.AlarmDetailManager
import com.renlalio.trident.app.database.managers.AppEventManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.database.managers.SensorEventManager
import com.renlalio.trident.app.entities.BleEventType.BleConnect
import com.renlalio.trident.app.entities.BleEventType.BleDisconnect
import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmNotifyEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMNoMeasurementEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorEndedEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmingUpEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmupCompleteEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWearDurationUpdateEvent
import com.renlalio.trident.app.frameworks.eventbus.RxEventBus
import com.renlalio.trident.app.frameworks.mobileservices.MSEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3AuthenticationFailedEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3AuthorizationFailedEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DeviceActivatedEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DeviceBLEStateChangeEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3ESACheckEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SensorErrorEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SessionEndEvent
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys.AuthFailureType
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.upload.libreView.LVDataUploadEvent
import com.renlalio.trident.app.util.CurrentUser
import com.renlalio.trident.app.util.TimeOsFunctions
import com.renlalio.trident.app.util.TimeZoneUtils

import app.glucose.GlucoseReading
import app.glucose.SensorStatus

import glucose.DatabaseEvent
import glucose.DBRealtimeReadingEvent
import glucose.DBSensorActivatedEvent

import app.glucose2.ErrorCategory

import events.AppErrorEvent

import java.util.Date
import java.util.LinkedList
import java.util.TimeZone

/**
 * Singleton, so every caller shares one set of managers and one serial list. Its properties and
 * init blocks run once, top to bottom, on first access.
 */
object AppCore : ApplicationCore {
    private val TAG = javaClass.name
    /**
     * Cap on usedSensorSerials, and the row count asked of the database when that list is rebuilt.
     */
    private const val MAX_LAST_USED_SENSORS = 3
    /**
     * Declared above the init blocks, so the bus is ready before any subscription is made.
     */
    private val rxEventBus = RxEventBus.getInstance()
    /**
     * Key for all three bus registrations and their removal, so subscribe and unsubscribe must use
     * this same string.
     */
    const val RECEIVER_ID_APP_CORE = "RECEIVER_ID_APP_CORE"
    /**
     * Separate from RECEIVER_ID_APP_CORE, and not used for bus registration; it stays "0" until
     * setReceiverID is called.
     */
    private var receiverId = "0"

    private val sensorStateManger: SensorStateManager

    private val phoneStateManager: PhoneStateManager

    private val applicationStateManager: ApplicationStateManager

    private val currentReadingManager: ACCurrentReadingManager

    private val alarmStatusManager: AlarmStatusManager

    /**
     * Most recent serial first, holding at most MAX_LAST_USED_SENSORS entries.
     */
    private val usedSensorSerials = LinkedList<String>()

    /**
     * Returns the live list rather than a snapshot, so callers see later calls to
     * updateLastUsedSerial and updateLastUsedSerialFromDb.
     */
    override fun getLastUsedSensors(): List<String> = usedSensorSerials


    override fun getSensorState(): SensorState? {
        return sensorStateManger.getSensorState()
    }

    fun getSensorStateManger(): SensorStateManager {
        return sensorStateManger
    }

    /**
     * Read from the current-reading manager on each access; null until a reading or no-measurement
     * event has been stored.
     */
    val currentReading: GlucoseReading?
        get() = currentReadingManager.currentReading

    /**
     * Binds the managers used by the event handlers; the application state manager is obtained
     * from Bootstrapper.
     */
    init {
        phoneStateManager = PhoneStateManager
        applicationStateManager = Bootstrapper.getApplicationStateManager()
        currentReadingManager = ACCurrentReadingManager
        alarmStatusManager = AlarmStatusManager
    }

    fun setReceiverID(receiverID: String) {
        receiverId = receiverID
    }

    override fun getReceiverID(): String {
        return receiverId
    }

    /**
     * Gives the sensor state manager its clock: the current user's date and that user's time zone.
     */
    val timeOsFunctions: TimeOsFunctions = object : TimeOsFunctions {
            override fun getCurrentDate(): Date {
                return CurrentUser.currentDate()
            }

            override fun getCurrentTimeZone(): TimeZone {
                return TimeZoneUtils.timeZoneOf(CurrentUser.currentUser())
            }
    }

    /**
     * Must stay below timeOsFunctions: object initializers run in textual order, so moving this
     * block above it would hand getInstance an unset value.
     */
    init {
        sensorStateManger = SensorStateManager.getInstance(timeOsFunctions)
    }

    /**
     * Registers the three event handlers, then loads the recent serials from the database, so
     * getLastUsedSensors is filled once subscription is done.
     */
    fun subscribeToEventBus() {
        subscribeDatabaseServices()
        subscribeAlarmServices()
        subscribeMobileServices()
        updateLastUsedSerialFromDb()
    }

    /**
     * Removes the registrations made under RECEIVER_ID_APP_CORE for the same three event classes;
     * usedSensorSerials is left as it is.
     */
    fun unsubscribeFromEventBus() {
        with(rxEventBus) {
            unRegister(RECEIVER_ID_APP_CORE, DatabaseEvent::class.java)
            unRegister(RECEIVER_ID_APP_CORE, AMEvent::class.java)
            unRegister(RECEIVER_ID_APP_CORE, MSEvent::class.java)
        }
    }

    /**
     * Handles only two database event types; any other DatabaseEvent reaching this handler is
     * ignored.
     */
    private fun subscribeDatabaseServices() {
        rxEventBus.register(
            RECEIVER_ID_APP_CORE, DatabaseEvent::class.java, false,
            { databaseEvent: DatabaseEvent ->
                if (databaseEvent is DBSensorActivatedEvent) {
                    // The manager is updated before it is read back, so the published event
                    // carries the state after this activation.
                    sensorStateManger.update(databaseEvent)
                    // Every sensor-state handler below follows this pattern: an
                    // ACSensorStateChangeEvent is published only when the manager has a state;
                    // otherwise an error is logged and nothing is sent.
                    if (sensorStateManger.getSensorState() != null) {
                        val acSensorStateChangeEvent: ACSensorStateChangeEvent? =
                            sensorStateManger.getSensorState()!!.let { ACSensorStateChangeEvent(it) }
                        var debugMessage =
                            "subscribeDatabaseServices DBSensorActivatedEvent send ACSensorStateChangeEvent: "
                        debugMessage += acSensorStateChangeEvent
                        rxEventBus.send(acSensorStateChangeEvent)
                    } else Logger.error(
                        TAG,
                        "subscribeDatabaseServices DBSensorActivatedEvent cannot be created as SensorState is NULL"
                    )
                } else if (databaseEvent is DBRealtimeReadingEvent) {
                    // A realtime reading updates both the sensor state and the stored current
                    // reading, but only a reading event is published here, not a sensor-state
                    // event.
                    sensorStateManger.update(databaseEvent)
                    currentReadingManager.setCurrentReading(databaseEvent)
                    var debugMessage =
                        "subscribeDatabaseServices DBRealtimeReadingEvent dbEvent " + databaseEvent.debugDescription
                    // Built from the manager's stored reading, not from the database event, so
                    // listeners get whatever setCurrentReading kept, which can be null.
                    val acCurrentReadingChangeEvent =
                        ACCurrentReadingChangeEvent(currentReadingManager.currentReading)
                    debugMessage =
                        "subscribeDatabaseServices DBRealtimeReadingEvent send ACCurrentReadingChangeEvent $acCurrentReadingChangeEvent"
                    rxEventBus.send(acCurrentReadingChangeEvent)
                }
            })
    }

    /**
     * A null event matches none of the `is` checks and falls through silently, as do alarm-manager
     * event types not listed here.
     */
    private fun subscribeAlarmServices() {
        rxEventBus.register(
            RECEIVER_ID_APP_CORE, AMEvent::class.java, false,
            { amEvent: AMEvent? ->
                if (amEvent is AMSensorWarmingUpEvent) {
                    // The status is set first and then read back from the manager, so listeners
                    // get the ACApplicationStateChangeEvent before the sensor state reflects the
                    // warm-up.
                    applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATEPATCHWARMUP)
                    val acApplicationStateChangeEvent =
                        ACApplicationStateChangeEvent(applicationStateManager.applicationStatus)
                    var debugMessage =
                        "subscribeDatabaseServices AMSensorWarmingUpEvent send ACApplicationStateChangeEvent "
                    debugMessage += acApplicationStateChangeEvent
                    rxEventBus.send(acApplicationStateChangeEvent)
                    // Must come before the sensor id lookup below, which reads the id from the
                    // state this update produces.
                    sensorStateManger.update(amEvent)
                    // Database errors are caught and logged so that the sensor-state event below
                    // is still published.
                    try {
                        val deviceUID: String? = sensorStateManger.getSensorState()?.sensorId
                        if (deviceUID != null) {
                            // The stored status becomes WARMINGUP only when the sensor row exists
                            // and an activation has been recorded for it; otherwise the database
                            // is left unchanged.
                            SensorEntityManager.findBySensorId(deviceUID)?.let { sensor ->
                                if (SensorEventManager.isSensorActivated(deviceUID)) {
                                    DatabaseListener.updateSensorStatus(
                                        sensor,
                                        SensorStatus.WARMINGUP
                                    )
                                }
                            }
                        }
                    } catch (exception: Exception) {
                        Logger.error(
                            TAG,
                            "subscribeAlarmServices AMSensorWarmingUpEvent Exception " + exception.message
                        )
                    }
                    // Reached whether or not the database update above succeeded.
                    if (sensorStateManger.getSensorState() != null) {
                        val acSensorStateChangeEvent: ACSensorStateChangeEvent? =
                            sensorStateManger.getSensorState()!!.let { ACSensorStateChangeEvent(it) }
                        debugMessage =
                            "subscribeDatabaseServices AMSensorWarmingUpEvent send ACSensorStateChangeEvent $acSensorStateChangeEvent"
                        rxEventBus.send(acSensorStateChangeEvent)
                    } else Logger.error(
                        TAG,
                        "subscribeDatabaseServices AMSensorWarmingUpEvent cannot be created as SensorState is NULL"
                    )
                } else if (amEvent is AMSensorWarmupCompleteEvent) {
                    // Warm-up complete moves the application to the paired status, with the same
                    // order as the warm-up branch: application event, manager update, database,
                    // sensor event.
                    applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATEPATCHPAIRED)
                    val acApplicationStateChangeEvent =
                        ACApplicationStateChangeEvent(applicationStateManager.applicationStatus)
                    var debugMessage =
                        "subscribeDatabaseServices AMSensorWarmupCompleteEvent send ACApplicationStateChangeEvent "
                    debugMessage += acApplicationStateChangeEvent
                    rxEventBus.send(acApplicationStateChangeEvent)
                    sensorStateManger.update(amEvent)
                    // Unlike the warm-up branch, no activation check is made; any stored sensor
                    // with this id is marked ACTIVATED.
                    try {
                        val deviceUID: String? = sensorStateManger.getSensorState()?.sensorId
                        if (deviceUID != null) {
                            // A missing sensor row skips the update without an error.
                            SensorEntityManager.findBySensorId(deviceUID)?.let {
                                DatabaseListener.updateSensorStatus(
                                    it,
                                    SensorStatus.ACTIVATED
                                )
                            }
                        }
                    } catch (exception: Exception) {
                        Logger.error(
                            TAG,
                            "subscribeAlarmServices AMSensorWarmupCompleteEvent Exception " + exception.message
                        )
                    }
                    if (sensorStateManger.getSensorState() != null) {
                        val acSensorStateChangeEvent: ACSensorStateChangeEvent? =
                            sensorStateManger.getSensorState()!!.let { ACSensorStateChangeEvent(it) }
                        debugMessage =
                            "subscribeDatabaseServices AMSensorWarmupCompleteEvent send ACSensorStateChangeEvent $acSensorStateChangeEvent"
                        rxEventBus.send(acSensorStateChangeEvent)
                    } else Logger.error(
                        TAG,
                        "subscribeDatabaseServices AMSensorWarmupCompleteEvent cannot be created as SensorState is NULL"
                    )
                } else if (amEvent is AMSensorWearDurationUpdateEvent) {
                    // Wear-duration updates touch only the sensor state; the application status is
                    // left unchanged.
                    sensorStateManger.update(amEvent)
                    if (sensorStateManger.getSensorState() != null) {
                        val acSensorStateChangeEvent: ACSensorStateChangeEvent? =
                            sensorStateManger.getSensorState()!!.let { ACSensorStateChangeEvent(it) }
                        val debugMessage =
                            "subscribeDatabaseServices AMSensorWearDurationUpdateEvent send ACSensorStateChangeEvent $acSensorStateChangeEvent"
                        rxEventBus.send(acSensorStateChangeEvent)
                    } else Logger.error(
                        TAG,
                        "subscribeDatabaseServices AMSensorWearDurationUpdateEvent cannot be created as SensorState is NULL"
                    )
                } else if (amEvent is AMSensorEndedEvent) {
                    // Sensor end sets the ended status but, unlike the warm-up branches, writes no
                    // sensor status to the database.
                    applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATEPATCHENDED)
                    val acApplicationStateChangeEvent =
                        ACApplicationStateChangeEvent(applicationStateManager.applicationStatus)
                    var debugMessage =
                        "subscribeDatabaseServices AMSensorEndedEvent send ACApplicationStateChangeEvent "
                    debugMessage += acApplicationStateChangeEvent
                    rxEventBus.send(acApplicationStateChangeEvent)
                    // Applied after the application event has been sent, so that event cannot
                    // reflect the ended sensor state.
                    sensorStateManger.update(amEvent)
                    if (sensorStateManger.getSensorState() != null) {
                        val acSensorStateChangeEvent: ACSensorStateChangeEvent? =
                            sensorStateManger.getSensorState()!!.let { ACSensorStateChangeEvent(it) }
                        debugMessage =
                            "subscribeDatabaseServices AMSensorEndedEvent send ACSensorStateChangeEvent $acSensorStateChangeEvent"
                        rxEventBus.send(acSensorStateChangeEvent)
                    } else Logger.error(
                        TAG,
                        "subscribeDatabaseServices AMSensorEndedEvent cannot be created as SensorState is NULL"
                    )
                } else if (amEvent is AMAlarmNotifyEvent) {
                    // Alarm notifications publish no AC event; they update the in-memory alarm
                    // state and then hand the event to AlarmDetailManager.
                    var debugMessage =
                        "subscribeDatabaseServices AMAlarmNotifyEvent amEvent.notifyType " + amEvent.notifyType
                    debugMessage = "subscribeDatabaseServices AMAlarmNotifyEvent amEvent $amEvent"
                    alarmStatusManager.setCurrentGlucoseAlarmState(amEvent)
                    AlarmDetailManager.handleAlarmNotify(amEvent)
                } else if (amEvent is AMNoMeasurementEvent) {
                    val debugMessage =
                        "subscribeDatabaseServices AMNoMeasurementEvent amEvent.notifyTime " + amEvent.notifyTime
                    // The no-measurement event is always stored as the current reading, even when
                    // the check below suppresses publishing.
                    currentReadingManager.setCurrentReading(amEvent)
                    // When the event's type equals 51 the reading is still stored but no
                    // ACCurrentReadingChangeEvent is sent; every other type publishes the stored
                    // reading.
                    var acCurrentReadingChangeEvent: ACCurrentReadingChangeEvent?
                    if (amEvent!!.type != 51) {
                        val currentReading = currentReadingManager.currentReading
                        acCurrentReadingChangeEvent =
                            ACCurrentReadingChangeEvent(currentReading)
                        val message =
                            "subscribeDatabaseServices AMNoMeasurementEvent send ACCurrentReadingChangeEvent $acCurrentReadingChangeEvent"
                        rxEventBus.send(acCurrentReadingChangeEvent)
                        val msg =
                            "Glucose during AMNoMeasurementEvent: ${currentReading?.currentGlucose ?: "currentGlucose is Empty"}"
                    }
                }
            })
    }

    /**
     * Delegates to the phone state manager on each read, so it reflects initPhoneState,
     * setPhoneState and the Bluetooth handler below.
     */
    val phoneState: PhoneState
        get() = phoneStateManager.phoneState

    /**
     * A null event or an MSEvent type not listed here is ignored.
     */
    private fun subscribeMobileServices() {
        rxEventBus.register(
            RECEIVER_ID_APP_CORE, MSEvent::class.java, false,
            { msEvent: MSEvent? ->
                if (msEvent is MSLibre3DeviceActivatedEvent) {
                    val debugMessage =
                        "subscribeMobileServices MSLibre3DeviceActivatedEvent sensorUID " + msEvent.deviceUID
                    // Activation only updates the sensor state; no event is published here, so
                    // listeners learn of it from a later event such as the database activation
                    // handler.
                    sensorStateManger.update(msEvent)
                } else if (msEvent is MSLibre3SensorErrorEvent) {
                    // A sensor error sets the error status and publishes it before the sensor
                    // state is updated, in the same order as the alarm branches.
                    applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATEPATCHERROR)
                    val acApplicationStateChangeEvent =
                        ACApplicationStateChangeEvent(applicationStateManager.applicationStatus)
                    var debugMessage =
                        "subscribeMobileServices MSLibre3SensorErrorEvent send ACApplicationStateChangeEvent "
                    debugMessage += acApplicationStateChangeEvent
                    rxEventBus.send(acApplicationStateChangeEvent)
                    sensorStateManger.update(msEvent)
                    if (sensorStateManger.getSensorState() != null) {
                        val acSensorStateChangeEvent: ACSensorStateChangeEvent? =
                            sensorStateManger.getSensorState()!!.let { ACSensorStateChangeEvent(it) }
                        debugMessage =
                            "subscribeMobileServices MSLibre3SensorErrorEvent send ACSensorStateChangeEvent $acSensorStateChangeEvent"
                        rxEventBus.send(acSensorStateChangeEvent)
                    } else Logger.error(
                        TAG,
                        "subscribeMobileServices ACSensorStateChangeEvent cannot be created as SensorState is NULL"
                    )
                } else if (msEvent is MSLibre3ESACheckEvent) {
                    // Error-check and session-end events only refresh the sensor state and
                    // republish it; the application status is left as it was.
                    sensorStateManger.update(msEvent)
                    if (sensorStateManger.getSensorState() != null) {
                        val acSensorStateChangeEvent: ACSensorStateChangeEvent? =
                            sensorStateManger.getSensorState()!!.let { ACSensorStateChangeEvent(it) }
                        val debugMessage =
                            "subscribeMobileServices MSLibre3ESACheckEvent send ACSensorStateChangeEvent $acSensorStateChangeEvent"
                        rxEventBus.send(acSensorStateChangeEvent)
                    } else Logger.error(
                        TAG,
                        "subscribeMobileServices ACSensorStateChangeEvent cannot be created as SensorState is NULL"
                    )
                } else if (msEvent is MSLibre3SessionEndEvent) {
                    sensorStateManger.update(msEvent)
                    if (sensorStateManger.getSensorState() != null) {
                        val acSensorStateChangeEvent: ACSensorStateChangeEvent? =
                            sensorStateManger.getSensorState()!!.let { ACSensorStateChangeEvent(it) }
                        val debugMessage =
                            "subscribeMobileServices MSLibre3SessionEndEvent send ACSensorStateChangeEvent $acSensorStateChangeEvent"
                        rxEventBus.send(acSensorStateChangeEvent)
                    } else Logger.error(
                        TAG,
                        "subscribeMobileServices ACSensorStateChangeEvent cannot be created as SensorState is NULL"
                    )
                } else if (msEvent is MSLibre3DeviceBLEStateChangeEvent) {
                    var debugMessage =
                        "subscribeMobileServices MSLibre3DeviceBLEStateChangeEvent msEvent.isBleStateOn " + msEvent.isBleStateOn
                    // true maps to ENABLE and false to DISABLE for the BLE service before the
                    // phone state is republished.
                    phoneStateManager.setPhoneState(
                        PhoneService.BLE,
                        if (msEvent.isBleStateOn) PhoneServiceState.ENABLE else PhoneServiceState.DISABLE
                    )
                    val acPhoneStateChangeEvent =
                        ACPhoneStateChangeEvent(phoneStateManager.phoneState)
                    debugMessage =
                        "subscribeMobileServices MSLibre3DeviceBLEStateChangeEvent send ACPhoneStateChangeEvent $acPhoneStateChangeEvent"
                    // A fresh event is built from the manager's state at the moment of sending.
                    rxEventBus.send(ACPhoneStateChangeEvent(phoneStateManager.phoneState))


                    // Each Bluetooth state change is also stored as an app event; its code is
                    // BleConnect when Bluetooth is on and BleDisconnect when it is off.
                    val event = if (msEvent.isBleStateOn) BleConnect else BleDisconnect
                    // The timestamp comes from AppClock rather than the user date used by
                    // timeOsFunctions.
                    val createdDate = Date(AppClock.currentTime.time)
                    val userId = CurrentUser.currentUser().id
                    // Blocks until the row is stored, since the returned id is needed for the
                    // upload event sent next.
                    val appEvent = AppEventManager.addBlocking(
                        event.code(), createdDate, userId, "",
                        "", false, BleConnect.code()
                    )
                    // Asks for the stored app event to be uploaded, keyed by its id and the
                    // BLE_CONNECT storage key.
                    rxEventBus.send(LVDataUploadEvent(appEvent.id, BLE_CONNECT))
                    // Only a switch to off also raises an AppErrorEvent, with repeats to be
                    // ignored and the AppException category.
                    if (!msEvent.isBleStateOn) {
                        val ignoreRepeats = true
                        val type = ErrorCategory.AppException.code()
                        rxEventBus.send(AppErrorEvent("503", 503, type, ignoreRepeats))
                    }
                } else if (msEvent is MSLibre3AuthenticationFailedEvent) {
                    // One bundle serves all three analytics calls in this branch.
                    val params = Bundle().apply {
                        putString("module", "sensor")
                        putString("action", "authenticationFailure")
                        putString("type", "BLEAuthFailure")
                    }
                    // The same failure is logged under two keys, FSLLAuthFailure and
                    // BLEAuthFailure, and then sent once more as a plain sensor_auth_failure
                    // event.
                    ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException(
                        AuthFailureType.FSLLAuthFailure.key,
                        params
                    )
                    ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException(
                        AuthFailureType.BLEAuthFailure.key,
                        params
                    )
                    ServiceDirectory.INSTANCE.analyticsManager.event(
                        "sensor_auth_failure",
                        params
                    )
                } else if (msEvent is MSLibre3AuthorizationFailedEvent) {
                    // The timestamp goes only into the bundle for the two logAsEventOrNFException
                    // calls.
                    val timestamp = AppClock.currentTime.time
                    val params = Bundle().apply {
                        putString(
                            "type",
                            AuthFailureType.BLEAuthFailure.key
                        )
                        putLong("timestamp", timestamp)
                    }
                    ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException(
                        AuthFailureType.FSLLAuthFailure.key,
                        params
                    )
                    ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException(
                        AuthFailureType.BLEAuthFailure.key,
                        params
                    )

                    // The plain event gets a separate bundle with the same module, action and type
                    // as the authentication-failure branch, so both failures look alike under
                    // sensor_auth_failure.
                    val paramsForEvent = Bundle().apply {
                        putString("module", "sensor")
                        putString("action", "authenticationFailure")
                        putString("type", "BLEAuthFailure")
                    }
                    ServiceDirectory.INSTANCE.analyticsManager.event(
                        "sensor_auth_failure",
                        paramsForEvent
                    )
                }
            })
    }

    /**
     * Parses the configured list on first use and caches it; while the cache is non-empty, later
     * configuration changes are not seen.
     */
    override fun getSupportedPuckGenerations(): List<Int> {
        // An empty list means not yet loaded, so a configuration that parses to nothing is read
        // again on the next call.
        if (puckGenerations.isEmpty()) {
            // All whitespace is removed before splitting, e.g. " 3, 4 " becomes "3,4" and then [3,
            // 4]. A blank or non-numeric entry makes toInt throw NumberFormatException, which
            // reaches the caller and leaves the cache empty.
            puckGenerations =
                AppConfig.retrieveConfigurationForKey(UserSettingsKeys.PuckGens.toString())
                    .toString().replace("\\s".toRegex(), "").split(",").map { it.toInt() }

            val msg = "Supported puck generations $puckGenerations"
        }
        return puckGenerations
    }

    /**
     * Cache for getSupportedPuckGenerations; initialized in textual order with the object, before
     * any call can read it.
     */
    private var puckGenerations = listOf<Int>()


    /**
     * Deactivates the current sensor through the service adaptor, which looks up the device handle
     * from the sensor's address.
     */
    fun terminateSensor() {
        val adaptor = Bootstrapper.getServiceAdaptor()
        // The address is null when there is no sensor state or no sensor in it, and that null is
        // passed on to getDeviceHandle.
        adaptor.deActivateDevice(
            adaptor.getDeviceHandle(getSensorState()?.sensor?.deviceAddress)
        )
    }

    /**
     * Seeds the BLE phone state from the Bluetooth adapter, without publishing an
     * ACPhoneStateChangeEvent, unlike setPhoneState.
     */
    fun initPhoneState() {
        // getDefaultAdapter returns null on a device without Bluetooth.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        var phoneServiceState1 = DISABLE
        // Without an adapter, Bluetooth stays DISABLE; otherwise it follows isEnabled.
        if (bluetoothAdapter != null) {
            phoneServiceState1 = if (bluetoothAdapter.isEnabled) ENABLE else DISABLE
        }
        val msg = "initPhoneState phoneServiceState1: $phoneServiceState1"
        phoneStateManager.setPhoneState(
            PhoneService.BLE,
            phoneServiceState1
        )
    }

    /**
     * Updates one phone service and always publishes the new full phone state; when no state is
     * given, the service is enabled.
     */
    fun setPhoneState(phoneService: PhoneService, phoneServiceState: PhoneServiceState = ENABLE) {
        phoneStateManager.setPhoneState(phoneService, phoneServiceState)
        val acPhoneStateChangeEvent =
            ACPhoneStateChangeEvent(phoneStateManager.phoneState)
        rxEventBus.send(acPhoneStateChangeEvent)
    }

    /**
     * Puts a serial at the front of the recent list unless it is already there.
     */
    fun updateLastUsedSerial(serial: String) {
        var msg = "updateLastUsedSerial: Sensor $serial"

        // A serial already present keeps its place: it is not moved to the front.
        var sensor = usedSensorSerials.find { it == serial }
        if (sensor == null) {
            // New serials go to the front, so the oldest entry is at the end.
            usedSensorSerials.addFirst(serial)
            // Keeps the list at MAX_LAST_USED_SENSORS, e.g. [B, C, D] plus A becomes [A, B, C, D]
            // and then drops D to give [A, B, C].
            if (usedSensorSerials.size > MAX_LAST_USED_SENSORS)
                usedSensorSerials.removeLast()
            msg = "updateLastUsedSerial: Sensors $usedSensorSerials"
        } else {
            // A duplicate leaves the list as it is, e.g. C added to [A, B, C] stays third.
            msg = "updateLastUsedSerial: $serial already exists"
        }
    }

    /**
     * Rebuilds the recent serials from the database, replacing whatever updateLastUsedSerial had
     * added.
     */
    fun updateLastUsedSerialFromDb() {
        val sensorSerials = StringBuilder(MAX_LAST_USED_SENSORS)
        // Cleared first, so an empty database result leaves an empty list.
        usedSensorSerials.clear()
        // Asks for at most MAX_LAST_USED_SENSORS rows and appends them in the order returned, so
        // the list's order follows findLatest rather than the front-insert rule of
        // updateLastUsedSerial.
        SensorEntityManager.findLatest(MAX_LAST_USED_SENSORS.toLong()).forEach { sensor ->
            usedSensorSerials.add(sensor.serialNumber)
            sensorSerials.append("${sensor.serialNumber} ")
        }
        val msg = "updateLastUsedSerialFromDb: Sensors $sensorSerials"
    }
}
