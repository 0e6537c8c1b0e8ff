/*
 * Turns sensor, phone and alarm events into what the home screen's banner and graph should show,
 * and publishes it through LiveData that the screen observes. Three repository flows feed it, all
 * requested under one receiver id. Live readings are classified straight from the event by
 * getBannerReading. Phone changes, ESA sensor-state changes and historical-record loads call
 * updateBannerAndGraphFromState, which re-reads the latest stored reading on the IO dispatcher.
 * No-measurement alarms go through getBannerReadingAMNoMeasurementEvent. The three builders share
 * one precedence (missing permissions, then Bluetooth off, then reading age and sensor state, then
 * the data quality flag), every BannerUpdate is built in updateBannerAndGraph, and the displayed
 * SensorReading lives in DisplaySettings, written by setReading and read back by getReading.
 */
package com.renlalio.trident.app.ui.home.viewmodel

import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.renlalio.trident.app.core.AppCoreEvents.ACCurrentReadingChangeEvent
import com.renlalio.trident.app.core.AppCoreEvents.ACPhoneStateChangeEvent
import com.renlalio.trident.app.core.AppCoreEvents.ACSensorStateChangeEvent
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.core.state.phone.PhoneState
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.database.managers.AppEventManager
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.entities.AppEventEntity
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.frameworks.alarms.events.AMNoMeasurementEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWearDurationUpdateEvent
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.PermissionUtils
import com.renlalio.trident.app.util.TimeZoneUtil
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.repository.SensorBaseRepository

import java.time.Instant
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import app.glucose.SensorReading
import app.glucose.SensorReading.RangeStatus
import app.glucose.GlycemicAlarmStatus
import glucose.DbHistoricalRecordsEvent
import app.glucose2.ErrorCategory
import app.glucose2.Trend
import events.AppErrorEvent
import banner.BannerReason
import homebanner.BannerReading
import settings.DisplaySettings

/**
 * The flows started by the start and observe methods are collected in viewModelScope, so they live
 * as long as that scope. clear() separately unregisters the receiver id from the EventBus and does
 * not itself cancel the scope.
 */
class HomeFragmentViewModel: ViewModel() {

    /**
     * The log tag is the fully qualified class name, so log lines can be filtered by package.
     */
    private val TAG = HomeFragmentViewModel::class.java.name

    /**
     * The same id is used for all three repository flows and for unregisterReceiver, so
     * subscribing and unsubscribing always refer to one receiver.
     */
    private val RECEIVER_ID_HOME_FRAGMENT_VIEW_MODEL = "RECEIVER_ID_HOME_FRAGMENT_VIEW_MODEL"

    /**
     * Descriptions sent with error codes 10 and 11 when a reading's data quality flag is 40960 or
     * 49152.
     */
    private val TEMP_HIGH_ERROR_DESC = "TEMP_HIGH"
    private val TEMP_LOW_ERROR_DESC = "TEMP_LOW"

    /**
     * Refers to the AppCore object itself. The code reads phone state through both this field and
     * the AppCore name, and both reach the same object.
     */
    private val appCore = AppCore

    private var lastReadingTime: Date? = null
    /**
     * Starts false for each view model instance and is never reset here, so canNavigateToNewSensor
     * returns true once per instance.
     */
    private var navigatedToNewSensor = false

    /**
     * Remaining wear duration from AMSensorWearDurationUpdateEvent, wrapped in Event and posted
     * from the alarm-service collector; exposed read-only through wearDuration().
     */
    private val _wearDurationLiveData = MutableLiveData<Event<Int>>()

    /**
     * The single output for banner and graph state. BannerUpdate values arrive by postValue from
     * IO work, while Unavailable and WarmingUp are assigned directly on the collector's thread;
     * getBannerAndGraph exposes it as LiveData.
     */
    private val bannerAndGraphEvent = LiveEvent<BannerState>()
    private val testDataLoadedMutableLiveData = MutableLiveData<Event<Boolean>>()

    /**
     * What the home banner and graph should show: a fixed state for a sensor that cannot report,
     * or a concrete banner with its time and note flag.
     */
    sealed class BannerState {
        // Posted when the sensor state is SENSOR_EXPIRED or SENSOR_INSERTION_FAILURE.
        object Unavailable : BannerState()
        // Posted when the sensor state is SENSOR_IN_WARMUP.
        object WarmingUp : BannerState()
        // realTimeUTC is the time the banner is dated with; addNote is computed in
        // updateBannerAndGraph from the note lookup.
        class BannerUpdate(val bannerReading: BannerReading, val realTimeUTC: Date, val addNote: Boolean) : BannerState()
    }

    /**
     * The common exit for every banner path. The note lookup is a database query, so it runs in a
     * coroutine on Dispatchers.IO, and the result is sent with postValue because LiveData values
     * cannot be set off the main thread. The caller returns at once, and two quick calls may post
     * in either order.
     */
    private fun updateBannerAndGraph(bannerReading: BannerReading, realTimeUTC: Date) {
        Log.i(TAG, "updateBannerAndGraph lc ${bannerReading.lifeCount}")
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Inverted on purpose: a null lookup means the latest reading has no note yet, so
                // the banner offers to add one.
                val addNote: Boolean = NotesManager.findNoteMatchingLatestReading() == null
                bannerAndGraphEvent.postValue(BannerState.BannerUpdate(bannerReading, realTimeUTC, addNote))
            }
        }
    }

    /**
     * Wraps the code and description in an AppErrorEvent tagged with the SensorException category
     * code. Callers use codes 10 and 11 for temperature flags and 373 for data quality flags.
     */
    private fun sendError(code: Int, desc: String) {
        val appError: AppErrorEvent = AppErrorEvent(desc,code,
            ErrorCategory.SensorException.code,true)
        // Broadcast on the shared EventBus instance; the sender does not wait for or check any
        // receiver.
        EventBus.getInstance().sendEvent(appError)
    }

    /**
     * Logs a sensor_error_streaming analytics event with fixed module and action values; errorCode
     * is the caller's string, such as 373 followed by the data quality text.
     */
    private fun sendStreamingErrorAnalytics(errorCode: String) {
        val logEvent: Bundle = Bundle()
        logEvent.putString("module","sensor")
        logEvent.putString("action","stream")
        logEvent.putString("errorCode",errorCode)
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_error_streaming",logEvent)
    }

    /**
     * Classifies a live reading event into a banner, and the first matching condition wins. The
     * order is: missing permissions above API 30, Bluetooth disabled, a reading more than 300000
     * ms (five minutes) old, the sensor in ESA check, then the reading's data quality flag.
     * Example: a reading stamped 10:00:00 that is checked at 10:05:01 is 301000 ms old and yields
     * SignalLoss even if its flag is clean.
     */
    private fun getBannerReading(event: ACCurrentReadingChangeEvent): BannerReading {
        var bannerReading: BannerReading
        // The permission gate applies only when SDK_INT is above 30. On older releases, missing
        // permissions fall through to the later checks.
        if (!PermissionUtils.hasRequiredPermissions() && Build.VERSION.SDK_INT > 30) {
            bannerReading = BannerReading(reason = BannerReason.AppPermissionsRequired)
        }
        else if (AppCore.phoneState.getPhoneServiceState(
                PhoneState.PhoneService.BLE) == PhoneState.PhoneServiceState.DISABLE) {
            bannerReading = BannerReading(reason = BannerReason.BleOff)
        }
        else if (AppClock.currentTimeMillis() - event.readingTimeUTC.time > 300000)
        {
            // Age is measured against AppClock.currentTimeMillis. The test is strictly greater
            // than, so a reading exactly 300000 ms old is still classified normally.
            bannerReading = BannerReading(reason = BannerReason.SignalLoss)
        }
        else {
            // An ESA check overrides the data quality flag: the banner carries the reading with
            // the sensor's esaCheck value. The method returns early, so the flag switch below is
            // skipped.
            if (appCore.getSensorState() != null && appCore.getSensorState()!!.sensorError ==
                SensorState.SensorError.SENSOR_ESA_CHECK) {
                // The state is already known to be non-null here, so esaCheck is read from it and
                // sensorError is SENSOR_ESA_CHECK.
                val esaCheck = if (appCore.getSensorState() != null) appCore.getSensorState()!!.esaCheck else 0
                val sensorError = if (appCore.getSensorState() != null) {
                    val sensorState = appCore.getSensorState()
                    sensorState?.sensorError!!
                }
                else {
                    SensorState.SensorError.INVALID_DATA
                }
                bannerReading = BannerReading(reading = event, esaCheck =  esaCheck,
                        sensorHardWareError = sensorError)

                // This early return is the only exit that bypasses the dqFlag switch.
                return bannerReading
            }

            // data quality flag of the reading
            val dqFlag = event.dqFlag
            // Branch order matters: 40960 and 49152 also lie in 32768 until 65536, so they must be
            // tested before the range to get their temperature errors. Example: 40960 gives
            // SENSOR_HOT, 40961 gives ZeroReading with INVALID_DATA, and 100 falls through to the
            // reading banner.
            when (dqFlag) {
                // Flag 2 shows a ZeroReading banner marked INVALID_DATA and keeps the event's
                // actionable value.
                2 -> {
                    bannerReading = BannerReading(actionable = event.actionable,
                        reason = BannerReason.ZeroReading,
                        sensorHardWareError = SensorState.SensorError.INVALID_DATA)
                }
                // Besides choosing the banner, this branch broadcasts error 10 every time such an
                // event arrives, so repeated hot readings repeat the error.
                40960 -> {
                    //temp too high
                    sendError(10, TEMP_HIGH_ERROR_DESC)
                    bannerReading = BannerReading(actionable = event.actionable,
                        sensorHardWareError = SensorState.SensorError.SENSOR_HOT)
                }
                // Same as the hot case, but with error 11 and SENSOR_COLD.
                49152 -> {
                    //temp too low
                    sendError(11, TEMP_LOW_ERROR_DESC)
                    bannerReading = BannerReading(actionable = event.actionable,
                        sensorHardWareError = SensorState.SensorError.SENSOR_COLD)
                }
                in 32768 until 65536 -> {
                    // Any other flag from 32768 to 65535 inclusive is shown as an invalid,
                    // zero-value reading.
                    bannerReading = BannerReading(actionable = event.actionable,
                        reason = BannerReason.ZeroReading,
                        sensorHardWareError = SensorState.SensorError.INVALID_DATA)
                }
                else -> {
                    // Normal case: the banner shows the reading itself with the current esaCheck
                    // and sensor error. With no sensor state, esaCheck is 0 and the error is
                    // INVALID_DATA.
                    val esaCheck = if (appCore.getSensorState() != null) appCore.getSensorState()!!.esaCheck else 0
                    val sensorHardwareError = if (appCore.getSensorState() != null) {
                        val sensorState = appCore.getSensorState()
                        sensorState?.sensorError!!
                    }
                    else {
                        SensorState.SensorError.INVALID_DATA
                    }
                    bannerReading = BannerReading(reading= event, esaCheck = esaCheck,
                        sensorHardWareError = sensorHardwareError)
                }
            }
        }
        return bannerReading
    }

    /**
     * Builds the banner for a no-measurement alarm, or returns null when the current banner should
     * be left alone. After the permission and Bluetooth checks it assumes SignalLoss. It then
     * looks for signs that the sensor did report: a recent ESA app event for the active sensor, or
     * a fresh flagged reading. It runs database queries, so its caller invokes it on
     * Dispatchers.IO.
     */
    private fun getBannerReadingAMNoMeasurementEvent(event: AMNoMeasurementEvent):
            BannerReading? {
        // Nullable because null is the "keep the current banner" answer for the caller.
        var bannerReading: BannerReading?
        if (!PermissionUtils.hasRequiredPermissions() && Build.VERSION.SDK_INT > 30) {
            bannerReading = BannerReading(reason = BannerReason.AppPermissionsRequired)
        }
        else if (AppCore.phoneState.getPhoneServiceState(
                PhoneState.PhoneService.BLE) == PhoneState.PhoneServiceState.DISABLE) {
            bannerReading = BannerReading(reason = BannerReason.BleOff)
        }
        else {
            // The default answer. Each branch below can only replace it with null, never with a
            // different banner.
            bannerReading = BannerReading(reason = BannerReason.SignalLoss)
            val sensorState = appCore.getSensorState()
            if (sensorState != null) {
                when (sensorState.sensorError) {
                    // When esaCheck is 0, the ESA branch does nothing and SignalLoss stands.
                    SensorState.SensorError.SENSOR_ESA_CHECK -> {
                        if (sensorState.esaCheck != 0) {

                            Log.i(
                                TAG,
                                "getBannerReadingAMNoMeasurementEvent SENSOR_ESA_CHECK " +
                                        "event.notifyTime ${event.notifyTime} time ${event.notifyTime.time}"
                            )
                            // The window starts five minutes before the alarm fired. Example: a
                            // notifyTime of epoch 1,000,000 ms gives startSignalLoss at 700,000
                            // ms.
                            val startSignalLoss = Date.from(
                                Instant.ofEpochMilli(event.notifyTime.time - 300000L)
                            )
                            Log.i(
                                TAG,
                                "getBannerReadingAMNoMeasurementEvent SENSOR_ESA_CHECK " +
                                        "startSignalLoss $startSignalLoss time ${startSignalLoss.time}"
                            )
                            var esaFound = false
                            // Null when no sensor is active. Then an event matches only if its
                            // eventParams is null too; otherwise SignalLoss stands.
                            val activeSensorSerialNumber: String? =
                                SensorEntityManager.getActiveSensor()?.serialNumber
                            // ESA app events (code 380) since the start of the signal loss
                            val entities: List<AppEventEntity> =
                                AppEventManager.getEventsByErrorCodeSince(
                                    380,
                                    startSignalLoss
                                )
                            Log.i(
                                TAG,
                                "getBannerReadingAMNoMeasurementEvent SENSOR_ESA_CHECK " +
                                        "(esaCheck != 0). entities.size ${entities.size}"
                            )
                            // Stops at the first event for the active sensor stamped strictly
                            // after the window start. Such an event shows an ESA was reported
                            // inside the window, so the signal-loss banner is suppressed by
                            // returning null. Events for other sensors are only logged.
                            for (j in entities.indices) {
                                val entity = entities[j]
                                if (entity.eventParams == activeSensorSerialNumber) {
                                    // The query already asks for events since startSignalLoss;
                                    // this strict comparison also drops an event stamped exactly
                                    // at the window start.
                                    if (entity.timestampUTC.time > startSignalLoss.time) {
                                        esaFound = true
                                        Log.i(
                                            TAG,
                                            "getBannerReadingAMNoMeasurementEvent SENSOR_ESA_CHECK " +
                                                    "j = $j ((esaCheck != 0). esa < 5 min. null"
                                        )
                                        bannerReading = null
                                        break;
                                    }
                                }
                                else {
                                    Log.i(
                                        TAG,
                                        "getBannerReadingAMNoMeasurementEvent SENSOR_ESA_CHECK " +
                                                "j = $j (entity.eventData != activeSensorSerialNumber) " +
                                                "entity.eventData ${entity.eventData} activeSensorSerialNumber " +
                                                activeSensorSerialNumber.toString()
                                    )
                                }
                            }
                            // Only logs; bannerReading keeps SignalLoss when no matching event was
                            // found.
                            if (!esaFound) {
                                Log.i(
                                    TAG,
                                    "getBannerReadingAMNoMeasurementEvent SENSOR_ESA_CHECK " +
                                            "j = ${entities.size} ((esaCheck != 0). esa < 5 min. " +
                                            "${if (esaFound) "esaAppEvent" else "!esaFound"}. " +
                                            "${if (esaFound) sensorState.sensorError else "signalLoss"}"
                                )
                            }
                        }
                    }
                    // With no active sensor, or no latest current reading for it, SignalLoss
                    // stands; the freshness test follows below.
                    SensorState.SensorError.SENSOR_NO_ERROR -> {
                        val sensorEntity: SensorEntity? = SensorEntityManager.getActiveSensor()
                        if (sensorEntity != null) {
                            Log.i(
                                TAG,
                                "getBannerReadingAMNoMeasurementEvent sensorEntity currentLifeCount " +
                                        sensorEntity.currentLifeCount
                            )
                            val reading: GlucoseReadingEntity? =
                                GlucoseReadingManager.getLatestCurrentGlucoseReading(
                                    sensorEntity
                                )
                            if (reading != null) {
                                Log.i(
                                    TAG,
                                    "getBannerReadingAMNoMeasurementEvent " +
                                            "getLatestCurrentGlucoseReading() " +
                                            "lc ${reading.lifeCount} " +
                                            "currentGlucose ${reading.currentGlucose} " +
                                            "dqFlag ${reading.dqFlag} " +
                                            "esaDuration ${reading.esaDuration} " +
                                            "rssi ${reading.rssi} " +
                                            "HomeData.homeBannerReading.lifeCount ${DisplaySettings.homeBannerReading.lifeCount}"
                                )
                                // a reading from the last 5 minutes with dq flag and rssi set hides the banner
                                if (reading.timestampUTC.time >
                                    AppClock.currentTimeMillis() - 300000
                                ) {
                                    // Example: a reading 120000 ms old with dqFlag 2 and rssi -70
                                    // returns null. The same reading with dqFlag 0 or rssi 0 keeps
                                    // SignalLoss, and so does any reading older than 300000 ms.
                                    if (reading.dqFlag != 0 && reading.rssi != 0) {
                                        bannerReading = null
                                    }
                                }
                            }
                        }
                    }
                    else -> {

                    }
                }
            }
        }
        return bannerReading
    }

    /**
     * Rebuilds the banner from stored state rather than from an event. Permission and Bluetooth
     * problems post at once, dated now. Otherwise the sensor state decides. ESA check or no error
     * starts an IO coroutine that reads the active sensor's latest reading and posts from there.
     * Expired, insertion failure and warmup set a fixed BannerState at once, and any other state,
     * or a null state, changes nothing.
     */
    private fun updateBannerAndGraphFromState() {
        if (!PermissionUtils.hasRequiredPermissions() && Build.VERSION.SDK_INT > 30) {
            val bannerReading = BannerReading(reason = BannerReason.AppPermissionsRequired)
            updateBannerAndGraph(bannerReading,AppClock.getCurrentTime())
        }
        else if (appCore.phoneState.getPhoneServiceState(
                PhoneState.PhoneService.BLE) == PhoneState.PhoneServiceState.DISABLE) {
            val bannerReading = BannerReading(reason = BannerReason.BleOff)
            updateBannerAndGraph(bannerReading,AppClock.getCurrentTime())
        }
        else {
            // Captured and written by the coroutine below after this method may have returned. The
            // synchronous code after the when uses these variables only for states that never
            // start that coroutine.
            var bannerReading: BannerReading? = null
            val sensorState = appCore.getSensorState()
            // Defaults to now and is replaced with the stored reading's time once one is found.
            var realTimeUTC = AppClock.getCurrentTime()
            if (sensorState != null) {
                when (sensorState.sensorError) {
                    SensorState.SensorError.SENSOR_ESA_CHECK, SensorState.SensorError.SENSOR_NO_ERROR -> {
                        // Database reads must stay off the main thread, so the whole lookup and
                        // classification run on Dispatchers.IO inside viewModelScope, and are
                        // cancelled with it.
                        viewModelScope.launch {
                            withContext(Dispatchers.IO) {
                                val sensorEntity = SensorEntityManager.getActiveSensor()
                                if (sensorEntity != null) {
                                    val reading =
                                        GlucoseReadingManager.getLatestCurrentGlucoseReading(
                                            sensorEntity
                                        )
                                    if (reading != null) {
                                        Log.i(
                                            TAG,
                                            "getBannerReadingSensorResults " +
                                                    "getLatestCurrentGlucoseReading() " +
                                                    "lc ${reading.lifeCount} " +
                                                    "currentGlucose ${reading.currentGlucose} " +
                                                    "dqFlag ${reading.dqFlag} " +
                                                    "esaDuration ${reading.esaDuration} " +
                                                    "rssi ${reading.rssi} " +
                                                    "HomeData.homeBannerReading.lifeCount ${DisplaySettings.homeBannerReading.lifeCount}"
                                        )
                                        // The banner is dated with the stored reading's time
                                        // unless the stale branch below overrides it.
                                        realTimeUTC = reading.timestampUTC
                                        val currentTimeMillis = AppClock.currentTimeMillis()
                                        // Stale reading, older than 300000 ms. Example: with now
                                        // at 1,000,000 and the reading at 650,000, the age is
                                        // 350,000 and this branch runs; a reading at 750,000 (age
                                        // 250,000) goes to the fresh branch instead.
                                        if (currentTimeMillis - reading.timestampUTC.time >
                                            300000
                                        ) {
                                            // Looks up the stored reading whose life count matches
                                            // the banner now shown in DisplaySettings, to decide
                                            // whether that banner can be kept.
                                            val reading2 =
                                                GlucoseReadingManager.getReadingBySensorAndLifeCount(
                                                    sensorEntity.serialNumber,
                                                    DisplaySettings.homeBannerReading.lifeCount
                                                )
                                            if (reading2 != null) {
                                                // Only a matching reading stamped later than now
                                                // keeps the displayed banner and its time. One
                                                // stamped at or before now gives SignalLoss dated
                                                // now.
                                                if (reading2.timestampUTC.time > currentTimeMillis) {
                                                    realTimeUTC = reading2.timestampUTC
                                                    bannerReading = DisplaySettings.homeBannerReading
                                                }
                                                else {
                                                    realTimeUTC = Date(currentTimeMillis)
                                                    bannerReading = BannerReading(reason = BannerReason.SignalLoss)
                                                }
                                            }
                                            else {
                                                // No record exists for the displayed life count, so
                                                // the banner is dated now. When esaCheck is nonzero,
                                                // the last five minutes of ESA app events decide
                                                // between an ESA banner and SignalLoss.
                                                realTimeUTC = Date(currentTimeMillis)
                                                if (sensorState.esaCheck != 0) {
                                                    Log.i(
                                                        TAG,
                                                        "getBannerReadingSensorResults " +
                                                                "T1 (reading2 == null) " +
                                                                "(esaCheck != 0) realTimeUTC $realTimeUTC " +
                                                                "time ${realTimeUTC.time}"
                                                    )
                                                    // The window starts five minutes before now; with
                                                    // now at 1,000,000 ms it starts at 700,000 ms.
                                                    val startSignalLoss = Date.from(
                                                        Instant.ofEpochMilli(
                                                            realTimeUTC.time - 300000L
                                                        )
                                                    )
                                                    Log.i(
                                                        TAG,
                                                        "getBannerReadingSensorResults " +
                                                                "T1 (reading2 == null) " +
                                                                "(esaCheck != 0) " +
                                                                "startSignalLoss $startSignalLoss " +
                                                                "time ${startSignalLoss.time}"
                                                    )
                                                    var esaFound = false
                                                    val activeSensorSerialNumber: String? =
                                                        SensorEntityManager.getActiveSensor()?.serialNumber
                                                    // ESA app events (code 380) since the start of the signal loss
                                                    val entities: List<AppEventEntity> =
                                                        AppEventManager.getEventsByErrorCodeSince(
                                                            380,
                                                            startSignalLoss
                                                        )
                                                    Log.i(
                                                        TAG,
                                                        "getBannerReadingSensorResults " +
                                                                "T1 (reading2 == null) " +
                                                                "(esaCheck != 0) " +
                                                                "(esaCheck != 0). entities.size ${entities.size}"
                                                    )
                                                    // j counts the events examined and is used only in
                                                    // log lines. The loop breaks on the first event for
                                                    // the active sensor stamped after the window start.
                                                    var j = 0
                                                    for (entity in entities) {
                                                        if (entity.eventParams == activeSensorSerialNumber) {
                                                            if (entity.timestampUTC.time > startSignalLoss.time) {
                                                                Log.i(
                                                                    TAG,
                                                                    "getBannerReadingSensorResults " +
                                                                            "T1 (reading2 == null) " +
                                                                            "(esaCheck != 0) " +
                                                                            "j = $j ((esaCheck != 0). esa < 5 min. " +
                                                                            "esaAppEvent = true"
                                                                )
                                                                esaFound = true
                                                                break;
                                                            }
                                                        }
                                                        else {
                                                            Log.i(
                                                                TAG,
                                                                "getBannerReadingSensorResults " +
                                                                        "T1 (reading2 == null) " +
                                                                        "(esaCheck != 0) " +
                                                                        "j = $j " +
                                                                        "(entity.eventData != activeSensorSerialNumber) " +
                                                                        "entity.eventData ${entity.eventData} " +
                                                                        "activeSensorSerialNumber ${activeSensorSerialNumber}"
                                                            )
                                                        }
                                                        j++
                                                    }
                                                    // A recent ESA event for this sensor turns the
                                                    // signal loss into an ESA-check banner carrying the
                                                    // current esaCheck. getSensorState() is read again
                                                    // here, so the !! relies on the state still being
                                                    // non-null.
                                                    if (esaFound) {
                                                        Log.i(
                                                            TAG,
                                                            "getBannerReadingSensorResults " +
                                                                    "T1 (reading2 == null) " +
                                                                    "(esaCheck != 0) " +
                                                                    "j = $j (" +
                                                                    "(esaCheck != 0). esa < 5 min. " +
                                                                    "esaAppEvent. SENSOR_ESA_CHECK"
                                                        )
                                                        bannerReading =
                                                            BannerReading(
                                                                esaCheck = appCore.getSensorState()!!.esaCheck,
                                                                sensorHardWareError = SensorState.SensorError.SENSOR_ESA_CHECK
                                                            )
                                                    }
                                                    else {
                                                        bannerReading = BannerReading(reason = BannerReason.SignalLoss)
                                                    }
                                                }
                                                else {
                                                    // esaCheck is 0, so there is no ESA event to weigh
                                                    // against the missing record, and the result is
                                                    // SignalLoss.
                                                    bannerReading = BannerReading(reason = BannerReason.SignalLoss)
                                                }
                                            }
                                        }
                                        else {
                                            // Fresh reading. This keeps the precedence of
                                            // getBannerReading, with two differences: a nonzero
                                            // esaCheck wins outright (instead of the
                                            // SENSOR_ESA_CHECK error) and the ESA banner carries
                                            // no reading. actionable comes from the stored integer
                                            // and is true only when it equals 1.
                                            val esaCheck = sensorState.esaCheck
                                            if (esaCheck != 0) {
                                                bannerReading =
                                                    BannerReading(
                                                        esaCheck = appCore.getSensorState()!!.esaCheck,
                                                        sensorHardWareError = SensorState.SensorError.SENSOR_ESA_CHECK
                                                    )
                                            }
                                            else if (reading.dqFlag == 2) {
                                                // The flag order mirrors getBannerReading: 40960 and
                                                // 49152 are tested before the 32768 to 65535 range
                                                // so they keep their temperature errors.
                                                bannerReading = BannerReading(
                                                    actionable = reading.actionable == 1,
                                                    reason = BannerReason.ZeroReading,
                                                    sensorHardWareError = SensorState.SensorError.INVALID_DATA
                                                )
                                            }
                                            else if (reading.dqFlag == 40960) {
                                                //temp too high
                                                sendError(10, TEMP_HIGH_ERROR_DESC)
                                                // Error 10 is broadcast each time the state is
                                                // rebuilt with this flag, not only when a new
                                                // reading arrives.
                                                bannerReading = BannerReading(
                                                    actionable = reading.actionable == 1,
                                                    sensorHardWareError = SensorState.SensorError.SENSOR_HOT
                                                )
                                            }
                                            else if (reading.dqFlag == 49152) {
                                                //temp too low
                                                sendError(11, TEMP_LOW_ERROR_DESC)
                                                // Same as the hot case, but with error 11 and
                                                // SENSOR_COLD.
                                                bannerReading =
                                                    BannerReading(
                                                        actionable = reading.actionable == 1,
                                                        sensorHardWareError = SensorState.SensorError.SENSOR_COLD
                                                    )
                                            }
                                            else if (reading.dqFlag >=
                                                32768 && reading.dqFlag <
                                                65536
                                            ) {
                                                // Any other flag in 32768 to 65535 is shown as a
                                                // zero reading with INVALID_DATA.
                                                bannerReading = BannerReading(
                                                    actionable = reading.actionable == 1,
                                                    reason = BannerReason.ZeroReading,
                                                    sensorHardWareError = SensorState.SensorError.INVALID_DATA
                                                )
                                            }
                                            else {
                                                // Clean flag: the banner shows the stored reading
                                                // with esaCheck 0 (a nonzero value was handled
                                                // above) and the current sensor error, or
                                                // INVALID_DATA if the state has turned null.
                                                bannerReading =
                                                    BannerReading(
                                                        reading = reading,
                                                        esaCheck = esaCheck,
                                                        sensorHardWareError = if (appCore.getSensorState() != null) {
                                                            val sensorState = appCore.getSensorState()
                                                            sensorState?.sensorError!!
                                                        }
                                                        else {
                                                            SensorState.SensorError.INVALID_DATA
                                                        }
                                                    )
                                            }
                                        }
                                    }
                                    else {
                                        bannerReading = null
                                    }
                                }
                                // Posts only when a banner was chosen. With no active sensor or no
                                // stored reading, the previous banner stays.
                                if (bannerReading != null) {
                                    updateBannerAndGraph(bannerReading!!, realTimeUTC)
                                }
                            }
                        }

                    }
                    // The fixed states are assigned with value, not postValue, so this must run on
                    // the main thread; the viewModelScope collectors that call this method run on
                    // the main dispatcher.
                    SensorState.SensorError.SENSOR_EXPIRED -> {
                        bannerAndGraphEvent.value = BannerState.Unavailable
                    }
                    SensorState.SensorError.SENSOR_INSERTION_FAILURE -> {
                        bannerAndGraphEvent.value = BannerState.Unavailable
                    }
                    SensorState.SensorError.SENSOR_IN_WARMUP -> {
                        bannerAndGraphEvent.value = BannerState.WarmingUp
                    }

                    else -> {

                    }
                }
                // SENSOR_ESA_CHECK and SENSOR_NO_ERROR are left out because those cases post their
                // banner from their own coroutine above. Only the other error states reach this check.
                if (sensorState.sensorError != SensorState.SensorError.SENSOR_NO_ERROR &&
                    sensorState.sensorError != SensorState.SensorError.SENSOR_ESA_CHECK) {
                    val element = bannerReading
                    if (element != null) {
                        updateBannerAndGraph(element, realTimeUTC)
                    }
                }
            }
        }
    }

    /**
     * Converts a stored reading into the SensorReading kept in DisplaySettings, which getReading
     * and setReadingTimestamp use later. A null reading gives a placeholder: glucose 0, trend not
     * determined, below range, dated now in the device's default time zone. Both branches set
     * isRealTime and applyTimeZoneOffset to true.
     */
    fun setReading(reading: GlucoseReadingEntity?) {
        var homeBannerReading: SensorReading

        if (reading != null) {
            Log.i(TAG, "setReading lc ${reading.lifeCount} mgdl ${reading.currentGlucose} utc " +
                    "${reading.timestampUTC}")
            // The timestamp is zoned with the time zone stored on the reading, not the device's.
            val adjustedTimestamp = TimeZoneUtil.toZonedDateTime(reading.timeZone,reading.timestampUTC)
            val id: Long = reading.id
            // A literal fallback used when the reading has no linked sensor.
            val serialNumber: String = reading.sensor?.serialNumber
                ?: "serialNumber"
            val currentGlucose: Double = reading.currentGlucose
            val hasValue: Boolean = true
            // The stored trend and alarm status codes must be ones that fromValue and fromRawValue
            // recognise; a null result from either lookup makes !! throw NullPointerException.
            val trend: Trend = Trend.fromValue(reading.trend)!!
            // Stored as an integer; only the value 1 counts as actionable.
            val actionable: Boolean = reading.actionable == 1
            val lifeCount: Int = reading.lifeCount
            val alarmPresentFlag: Int = reading.alarmPresentFlag
            val alarmRemoveFlag: Int = reading.alarmRemoveFlag
            val alarmEpisodeFlag: Int = reading.alarmEpisodeFlag
            val glycemicAlarmStatus: GlycemicAlarmStatus =
                GlycemicAlarmStatus.fromRawValue(reading.glycemicAlarmStatus)!!
            val uncappedValue: Double = reading.uncappedGlucose
            val historicGlucose: Double = reading.historicGlucose
            val homeBannerVerticalScrolling: Boolean = reading.viewed
            val extendedUDOflag: Int = reading.extendedUDOflag
            val resultRangeRaw: Int = reading.resultRange
            // Clamps the raw range. Any value at or above aboveRange's raw value maps to the last
            // RangeStatus entry, and smaller values index values() by position. This relies on
            // each entry's position equalling its raw value below aboveRange, and a negative raw
            // value would throw ArrayIndexOutOfBoundsException.
            val resultRange = if (resultRangeRaw >= RangeStatus.aboveRange.rawValue) {
                RangeStatus.values()[RangeStatus.values().size - 1]
            } else {
                RangeStatus.values()[resultRangeRaw]
            }
            val homeGraphDailyProfileChanged = true
            val userResultRangeRaw : Int = reading.userResultRange
            // The same clamping, applied to the user-specific range.
            val userResultRange = if (userResultRangeRaw >= RangeStatus.aboveRange.rawValue) {
                RangeStatus.values()[RangeStatus.values().size - 1]
            } else {
                RangeStatus.values()[userResultRangeRaw]
            }
            homeBannerReading = SensorReading(
                recordNumber = id,
                sensorSerialNumber = serialNumber,
                zonedTimestamp = adjustedTimestamp,
                glucoseValue = currentGlucose,
                isRealTime = hasValue,
                trend = trend,
                actionable = actionable,
                lifeCount = lifeCount,
                alarmPresentFlag = alarmPresentFlag,
                alarmRemoveFlag  = alarmRemoveFlag,
                alarmEpisodeFlag = alarmEpisodeFlag,
                glycemicAlarmStatus = glycemicAlarmStatus,
                uncappedGlucose = uncappedValue,
                historicGlucose = historicGlucose,
                isViewed = homeBannerVerticalScrolling,
                extendedUDOflag = extendedUDOflag,
                readingRange = resultRange,
                applyTimeZoneOffset = homeGraphDailyProfileChanged,
                userReadingRange = userResultRange)
        }
        else {
            val adjustedTimestamp = TimeZoneUtil.toZonedDateTime(TimeZone.getDefault().id,
                AppClock.getCurrentTime())
            // Every numeric field of the placeholder is zero, and its serial number is the same
            // literal used as the fallback above.
            val id: Long = 0
            val serialNumber: String = "serialNumber"
            val currentGlucose: Double = 0.0
            val hasValue: Boolean = true
            val trend: Trend = Trend.NOT_DETERMINED
            val actionable: Boolean = false
            val lifeCount: Int = 0
            val alarmPresentFlag: Int = 0
            val alarmRemoveFlag: Int = 0
            val alarmEpisodeFlag: Int = 0
            val glycemicAlarmStatus: GlycemicAlarmStatus = GlycemicAlarmStatus.ALARM_NOT_DETERMINED
            val uncappedValue: Double = 0.0
            val historicGlucose: Double = 0.0
            val homeBannerVerticalScrolling: Boolean = false
            val extendedUDOflag: Int = 0
            val resultRange : RangeStatus = RangeStatus.belowRange
            val homeGraphDailyProfileChanged = true
            val userResultRange: RangeStatus = RangeStatus.belowRange
            homeBannerReading = SensorReading(
                recordNumber = id,
                sensorSerialNumber = serialNumber,
                zonedTimestamp = adjustedTimestamp,
                glucoseValue = currentGlucose,
                isRealTime = hasValue,
                trend = trend,
                actionable = actionable,
                lifeCount = lifeCount,
                alarmPresentFlag = alarmPresentFlag,
                alarmRemoveFlag  = alarmRemoveFlag,
                alarmEpisodeFlag = alarmEpisodeFlag,
                glycemicAlarmStatus = glycemicAlarmStatus,
                uncappedGlucose = uncappedValue,
                historicGlucose = historicGlucose,
                isViewed = homeBannerVerticalScrolling,
                extendedUDOflag = extendedUDOflag,
                readingRange = resultRange,
                applyTimeZoneOffset = homeGraphDailyProfileChanged,
                userReadingRange = userResultRange)
        }

        // Replaces the shared reading. An instance obtained earlier from getReading is no longer
        // the one DisplaySettings holds.
        DisplaySettings.sensorReading = homeBannerReading
    }

    /** Time of the latest reading or, without one, of the check; what the banner is dated. */
    fun setLastReadingTime(date: Date) {
        lastReadingTime = date
    }

    /** Home is in the foreground while it is the screen the user is on. */
    fun setAppForegroundState(isForeground: Boolean) {
        // Delegates to setUserIsHomeScreen, so the foreground state is both kept in
        // DisplaySettings and written to preferences.
        setUserIsHomeScreen(isForeground)
    }

    /** True only the first time: home leaves for the new-sensor screen once. */
    fun canNavigateToNewSensor(): Boolean {
        val canNavigate = !navigatedToNewSensor
        navigatedToNewSensor = true
        return canNavigate
    }

    /** Detaches the view model from the event flows. */
    fun clear() {
        // Only unregisters the receiver id from the EventBus; it does not cancel viewModelScope.
        unregisterReceiver()
    }

    /**
     * Changes the time on the reading currently held in DisplaySettings, so setReading must have
     * stored the intended reading first.
     */
    fun setReadingTimestamp(date: Date) {

        var reading = DisplaySettings.sensorReading
        // Acts on the object held in DisplaySettings; no new reading is stored.
        reading.setTimestampUTC(date)
        Log.i(TAG, "setReading lc ${reading.getLifeCount()} mgdl ${reading.getGlucoseValueMgdL()} utc " +
            "${reading.getTimestampUTC()}")
    }

    fun unregisterReceiver() {
        // Uses the same receiver id under which the three repository flows were requested.
        EventBus.getInstance().unRegisterReceiver(RECEIVER_ID_HOME_FRAGMENT_VIEW_MODEL)
    }

    fun isMaskedMode(): Boolean {
        return DisplaySettings.isMaskedMode()
    }

    /**
     * Reports a reading with a nonzero data quality flag in two ways: as error event 373 on the
     * EventBus, and as streaming analytics with 373 prefixed to the flag's text. Null readings and
     * flag 0 are ignored. Example: flag 2 sends the errorCode "373" followed by DialogUtils' text
     * for 2.
     */
    fun updateAppEventLog(reading: GlucoseReadingEntity?) {
        if (reading != null && reading.dqFlag != 0) {
            val dqFlag = reading.dqFlag
            // The same text serves as the error description and as the tail of the analytics code.
            val dqString: String = DialogUtils.getDqString(dqFlag)
            // error code 373 for readings with a data quality flag
            sendError(373, dqString)
            sendStreamingErrorAnalytics(373.toString() + dqString)
            Log.i(TAG, "UpdateAppEventLog called for reading ${reading.lifeCount}, " +
                    "dqFlag $dqFlag, dqString $dqString")
        }
    }

    /**
     * A read-only view of bannerAndGraphEvent for the home screen to observe.
     */
    fun getBannerAndGraph(): LiveData<BannerState> {
        return bannerAndGraphEvent
    }

    /**
     * Collects banner and graph events in viewModelScope, and each call launches another
     * collection. Live readings are classified directly from the event. Phone state changes
     * rebuild from stored state, and so do sensor state changes, but only while the sensor is in
     * ESA check; other sensor state changes are ignored here.
     */
    fun startBannerAndGraphUpdateState() {
        SensorBaseRepository.getBannerAndGraphEventsAsFlow(RECEIVER_ID_HOME_FRAGMENT_VIEW_MODEL)
            .onEach {
            if (it is ACCurrentReadingChangeEvent) {
                Log.i(TAG, "getBannerAndGraphUpdateState aCEvent ACCurrentReadingChangeEvent" +
                        " lc ${it.lifeCount} currentGlucose ${it.currentGlucose}")
                // Uses the event's own reading time, so the banner is dated by the reading rather
                // than by now.
                updateBannerAndGraph(getBannerReading(it), it.readingTimeUTC)
            }
            else if (it is ACPhoneStateChangeEvent) {
                // A phone change such as Bluetooth being switched on or off rebuilds everything
                // from stored state.
                updateBannerAndGraphFromState()
            }
            else if (it is ACSensorStateChangeEvent) {
                if (appCore.getSensorState() != null && appCore.getSensorState()!!.sensorError == SensorState.
                    SensorError.SENSOR_ESA_CHECK) {
                    Log.i(
                        TAG,
                        "getBannerAndGraphUpdateState aCEvent " +
                                "ACSensorStateChangeEvent sensorState ${appCore.getSensorState()}"
                    )
                    updateBannerAndGraphFromState()
                }
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Rebuilds the banner from stored state whenever historical records become available, so a
     * newly loaded latest reading can replace the current banner.
     */
    fun observeDbHistoricalRecordsAvailableEvent() {
        SensorBaseRepository.getDBHistoricalRecordsAvailableEventAsFlow(RECEIVER_ID_HOME_FRAGMENT_VIEW_MODEL)
            .onEach {
            // An unchecked cast: any other event type arriving on this flow throws
            // ClassCastException.
            val event = it as DbHistoricalRecordsEvent
            Log.i(
                TAG,
                "getDBHistoricalRecordsAvailableEventState " +
                        "initialLifeCount ${event.getInitialLifeCount()} totalReadings ${event.getTotalReadings()}"
            )
            updateBannerAndGraphFromState()
        }.launchIn(viewModelScope)
    }

    fun isDisplayFlagSet(): Boolean {
        return DisplaySettings.isDisplayFlagSet()
    }

    /**
     * Returns whatever SensorReading DisplaySettings currently holds, normally the one setReading
     * stored last.
     */
    fun getReading(): SensorReading {
        var reading = DisplaySettings.sensorReading;
        Log.i(TAG,"getReading lc ${reading.getLifeCount()} mgdl " +
                "${reading.getGlucoseValueMgdL()} utc ${reading.getTimestampUTC()}")

        return reading
    }

    /**
     * Collects alarm-service events. A no-measurement alarm may set a banner dated by the alarm's
     * notifyTime, and wear-duration updates are forwarded to the wearDuration() LiveData.
     */
    fun observeSignalLossAndAlarmServiceState() {
        SensorBaseRepository.getSensorSignalLossAndAlarmServiceEventAsFlow(RECEIVER_ID_HOME_FRAGMENT_VIEW_MODEL)
            .onEach {
            if (it is AMNoMeasurementEvent) {
                // The classifier queries the database, so it runs on Dispatchers.IO, and the
                // collector resumes on its own dispatcher afterwards.
                val bannerReading = withContext(Dispatchers.IO) { getBannerReadingAMNoMeasurementEvent(it) }
                // A null result means a measurement or ESA was found, so the banner is left
                // untouched.
                if (bannerReading != null) {
                    updateBannerAndGraph(bannerReading, it.notifyTime)
                }
            }
            else if (it is AMSensorWearDurationUpdateEvent) {
                Log.i(
                    TAG,
                    "getSignalLossAndAlarmServiceState " +
                            "AMSensorWearDurationUpdateEvent remainingWearDuration " +
                            "${it.remainingWearDuration}"
                )
                // Uses postValue, so the value reaches observers on the main thread whichever
                // thread the collector runs on.
                _wearDurationLiveData.postValue(Event(it.remainingWearDuration))
            }
        }
            .launchIn(viewModelScope)

    }

    fun wearDuration(): LiveData<Event<Int>> {
        return _wearDurationLiveData
    }

    /**
     * Records whether the user is on the home screen in two places: in DisplaySettings, and in the
     * preferences built by AppPreferencesBuilder under the key USER_IS_HOME_SCREEN.
     */
    fun setUserIsHomeScreen(isHome: Boolean) {
        DisplaySettings.setUserIsHomeScreen(isHome)
        AppPreferences.AppPreferencesBuilder().build().edit().putBoolean("USER_IS_HOME_SCREEN",isHome).apply()
    }
}
