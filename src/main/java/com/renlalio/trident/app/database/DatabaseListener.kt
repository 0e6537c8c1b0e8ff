/*
 * Turns sensor events from the event buses and repository flows into database records, uploads,
 * analytics and preference flags for the glucose sensor. The registration methods attach handlers
 * to EventBus, RxEventBus and two merged repository flows. Each handler writes through managers
 * such as SensorEntityManager, GlucoseReadingManager and AppEventManager, then publishes follow-up
 * events such as DBRealtimeReadingEvent or LVDataUploadEvent. State shared across calls includes
 * the historical-batch counters, a pending-termination flag set by patch status events and used up
 * by later log or sensor-ended events, and a list of time zone shifts used to stamp historical and
 * fast-data readings. Listeners must be registered before events arrive, and each device
 * activation rebuilds the zone list through loadTimeZoneChanges.
 */
package com.renlalio.trident.app.database

import com.renlalio.trident.app.database.ext.hasAnnotation
import com.renlalio.trident.app.database.managers.DataRetentionManager
import com.renlalio.trident.app.database.managers.DataRetentionManager.EntityEvent
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3FastDataEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3HistoricalReadingEvent
import io.realm.Realm
import io.realm.RealmModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import app.sensor.SensorApplyStageStore
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.RealmDatabaseConfig.StorageKey as UploadType
import com.renlalio.trident.app.database.ext.executeTransaction
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.managers.AlarmDetailManager
import com.renlalio.trident.app.database.managers.AlarmType
import com.renlalio.trident.app.database.managers.AppEventManager
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.database.managers.SensorEventManager
import com.renlalio.trident.app.entities.BleEventType
import com.renlalio.trident.app.entities.SensorEventEntity
import com.renlalio.trident.app.frameworks.alarms.PendingAlarmReceiver
import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmReset
import com.renlalio.trident.app.frameworks.alarms.events.AMEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorEndedEvent
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.eventbus.RxEventBus
import com.renlalio.trident.app.frameworks.mobileservices.MSEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3AuthorizationCompleteEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DeviceActivatedEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DisconnectEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3EndCurrentSensorEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3Event
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3EventLogEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3FactoryDataEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3HistoricalReadingEndEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3PatchStatusEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3RealtimeReadingEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SensorErrorEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SkipCompletedEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SkipEvent
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.repository.CGMRecordBaseRepository
import com.renlalio.trident.app.repository.SensorBaseRepository
import com.renlalio.trident.app.repository.ServerBaseRepository
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.clock.BleConnectRetryReceiver
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.upload.libreView.LVDataUploadEvent
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.CurrentUser
import com.renlalio.trident.app.util.DateTimeHelper
import com.renlalio.trident.app.util.DialogUtils
import app.glucose.GlycemicAlarmStatus
import app.glucose.ReadingStatus as SensorCondition
import app.glucose.SensorStatus
import app.glucose2.ErrorCategory
import app.glucose2.SensorLifeState
import app.glucose2.Trend
import glucose.DBRealtimeReadingEvent
import glucose.DBSensorActivatedEvent
import glucose.DbHistoricalRecordsEvent
import events.AppErrorEvent
import java.time.Instant
import java.util.Base64
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * A singleton, so every field below is process-wide and shared by all handlers, whichever bus or
 * flow delivered the event.
 */
object DatabaseListener {

    /** Brings the default realm up to date for the calling thread before settings are read again. */
    fun refresh() {
        Realm.getDefaultInstance().use { it.refresh() }
    }


    class SavePrimaryKeyAction(private val thisSave: RealmModel) : (Realm) -> Unit {
        override fun invoke(realm: Realm) {
            savePrimaryKey(realm)
        }

        // Assigns the next primary key (current max + 1) when the field is still unset, then stores the model.
        fun savePrimaryKey(realm: Realm) {
            if (thisSave.hasAnnotation()) {
                // The next key always comes from the SensorEntity table and its key field,
                // whatever the class of thisSave. A missing schema, missing key or empty table
                // gives 0, so the first key is 1; a max of 41 gives 42.
                val primaryKey = realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let {
                    realm.where(SensorEntity::class.java).max(it)?.toLong() ?: 0L
                } ?: 0L
                val newPrimaryKey = primaryKey + 1

                // getDeclaredField throws NoSuchFieldException, not caught here, when thisSave's
                // own class has no field with that name; inherited fields are not found.
                realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let { primaryKey ->
                    thisSave.javaClass.getDeclaredField(primaryKey).apply {
                        try {
                            val originallyAccessible = isAccessible
                            isAccessible = true
                            // Only a null field is filled, so a key the caller already set is
                            // kept, and a primitive long field, never null, is left unchanged.
                            if (get(thisSave) == null) {
                                set(thisSave, newPrimaryKey)
                            }
                            isAccessible = originallyAccessible
                        } catch (e: IllegalArgumentException) {
                            // set rejects a value of the wrong field type with
                            // IllegalArgumentException; it is rethrown naming the field.
                            throw IllegalArgumentException("Primary key field $primaryKey must be of type Long to set a primary key automatically")
                        }
                    }
                }

                // insertOrUpdate overwrites a stored object with the same key, while insert below
                // does not.
                realm.insertOrUpdate(thisSave)
            } else {
                realm.insert(thisSave)
            }
        }
    }
    /**
     * Same steps and key source as SavePrimaryKeyAction.
     */
    class SavePrimaryKeyActionCopy(private val thisSave: RealmModel) : (Realm) -> Unit {
        override fun invoke(realm: Realm) {
            savePrimaryKey(realm)
        }

        // Assigns the next primary key (current max + 1) when the field is still unset, then stores the model.
        fun savePrimaryKey(realm: Realm) {
            if (thisSave.hasAnnotation()) {
                val primaryKey = realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let {
                    realm.where(SensorEntity::class.java).max(it)?.toLong() ?: 0L
                } ?: 0L
                val newPrimaryKey = primaryKey + 1

                realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let { primaryKey ->
                    thisSave.javaClass.getDeclaredField(primaryKey).apply {
                        try {
                            val originallyAccessible = isAccessible
                            isAccessible = true
                            if (get(thisSave) == null) {
                                set(thisSave, newPrimaryKey)
                            }
                            isAccessible = originallyAccessible
                        } catch (e: IllegalArgumentException) {
                            throw IllegalArgumentException("Primary key field $primaryKey must be of type Long to set a primary key automatically")
                        }
                    }
                }

                realm.insertOrUpdate(thisSave)

            } else {
                realm.insert(thisSave)
            }
        }
    }



    /**
     * Same steps and key source as SavePrimaryKeyAction.
     */
    class SavePrimaryKeyHandler(private val thisSave: RealmModel) : (Realm) -> Unit {
        override fun invoke(realm: Realm) {
            savePrimaryKey(realm)
        }

        // Assigns the next primary key (current max + 1) when the field is still unset, then stores the model.
        fun savePrimaryKey(realm: Realm) {
            if (thisSave.hasAnnotation()) {
                val primaryKey = realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let {
                    realm.where(SensorEntity::class.java).max(it)?.toLong() ?: 0L
                } ?: 0L
                val newPrimaryKey = primaryKey + 1

                realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let { primaryKey ->
                    thisSave.javaClass.getDeclaredField(primaryKey).apply {
                        try {
                            val originallyAccessible = isAccessible
                            isAccessible = true // required to read private fields
                            if (get(thisSave) == null) {
                                set(thisSave, newPrimaryKey)
                            }
                            isAccessible = originallyAccessible
                        } catch (e: IllegalArgumentException) {
                            throw IllegalArgumentException("Primary key field $primaryKey must be of type Long to set a primary key automatically")
                        }
                    }
                }

                realm.insertOrUpdate(thisSave)
            } else {
                realm.insert(thisSave)
            }
        }
    }


    private object HexByteFormatter : (Byte) -> CharSequence {
        override fun invoke(value: Byte): CharSequence {
            return formatHex(value)
        }

        fun formatHex(b: Byte): CharSequence {
            // %02x prints two lowercase hex digits and treats negative bytes as unsigned: 10 gives
            // "0a", -1 gives "ff".
            return String.format("%02x", b)

        }
    }

    /**
     * Same output as HexByteFormatter.
     */
    private object HexByteFormatterCopy : (Byte) -> CharSequence {
        override fun invoke(value: Byte): CharSequence {
            return formatHex(value)
        }

        fun formatHex(b: Byte): CharSequence {
            return String.format("%02x", b)

        }
    }

    // Orders glucose readings by ascending life count.
    class LifeCountComparator<T> : Comparator<Any?> {
        override fun compare(left: Any?, right: Any?): Int {
            // Both arguments must be GlucoseReadingEntity; any other value, or null, makes the
            // cast throw.
            return compareValues((left as GlucoseReadingEntity).lifeCount, (right as GlucoseReadingEntity).lifeCount)
        }
    }

    // Suspends until the given job has finished.
    private suspend fun processLibre3JobAwaiter(job: Job) {
        // join returns once the job completes, whether it finished, failed or was cancelled, and
        // does not rethrow the job's failure.
        job.join()
    }

    // Runs the delayed purge of older glucose readings on the IO dispatcher.
    private suspend fun libre3JobCoroutine() = withContext(Dispatchers.IO) {
        delayedEventCoroutine()
    }

    private suspend fun delayedEventCoroutine() {
        // The purge starts only after this 5000 ms wait, once per call.
        DataRetentionSettings.waitMillis(5000)
        DataRetentionManager.purgeOlderRecords(EntityEvent.GlucoseReadingEntityEvent)

    }

    private suspend fun cgmRecordFlowCollector(record: Any?) {
        // Records of any other type are ignored.
        when (record) {
            is MSLibre3FastDataEvent -> {
                val lifeCount = record.lifeCount
                // Message is built but not logged.
                "MSLibre3FastDataEvent received: lifeCount $lifeCount"
                record.processFastDataEvent()
            }
            is MSLibre3HistoricalReadingEvent -> {
                // An empty historical batch still reaches the handler, with lifeCount null and
                // length 0.
                val lifeCount = record.data.firstOrNull()?.lifeCount
                val length = record.data.size
                // Message is built but not logged.
                "MSLibre3HistoricalReadingEvent received: lifeCount:$lifeCount, $length"
                record.processHistoricalEvent()
            }
        }
    }


    private val TAG: String = DatabaseListener::class.java.name
    /**
     * One receiver id serves every registration, but unregisterEventListeners removes it from
     * EventBus only, so the RxEventBus handler and the collected flows stay active after it.
     */
    private const val RECEIVER_ID_DB_LISTENER = "RECEIVER_ID_DB_LISTENER"
    private var eventBus: EventBus = EventBus.getInstance()
    /**
     * Shared preferences that hold the alarm detection flags, the sensor ready and drift times and
     * the sensor ending time, all read or written below: the app's, as Bootstrapper holds them now.
     */
    private val prefs get() = Bootstrapper.sharedPreferences

    /**
     * Modulus applied to a historic record's life count when legacy UDO is off; with 5, records at
     * life counts 100, 105 and 110 can qualify for upload.
     */
    private var kL3UDOHistoricInterval = 5
    /**
     * Modulus used when the LegacyUDO setting is true; with 15, life counts 90, 105 and 120 can
     * qualify.
     */
    private var kLegacyUDOHistoricInterval = 15
    /**
     * Overwritten on every stored realtime reading with one of the two intervals above, so its
     * initial value never reaches the modulus check.
     */
    private var kHistoricInterval = 15
    /**
     * Reported in DbHistoricalRecordsEvent and set back to 0 each time a historical batch
     * completes.
     */
    private var historicalReadingCount = 0
    /**
     * -1 marks that no batch start is recorded; setInitialHistoricalLifeCount writes only while it
     * holds -1, so the first reading of a batch sets it.
     */
    private var initialHistoricalReadingLifeCount = -1
    /**
     * Set by every historical event and cleared when a batch completes, so an error or disconnect
     * event can close a batch that received no end event.
     */
    private var isHistoricalReadingOngoing = false
    /**
     * Set when a patch status reports state 7 or 8; an event log with data 4011 or an
     * AMSensorEndedEvent reads it, writes an extra displayable 365 record and clears it.
     */
    private var patchPendingtermination = false

    /**
     * No replay and one extra buffer slot with DROP_OLDEST, so tryEmit always succeeds: a newer
     * value replaces an unread one, and a value emitted while nothing collects is lost.
     */
    private val _sensorTerminationFlow = MutableSharedFlow<Boolean>(0, 1, BufferOverflow.DROP_OLDEST)
    /**
     * Emits true when a sensor error arrives while a sensor is active, or when an
     * AMSensorEndedEvent ends a sensor that did not end early.
     */
    val sensorTerminationFlow: Flow<Boolean> = _sensorTerminationFlow

    fun observeSensorTerminated(): Flow<Boolean> = sensorTerminationFlow

    /**
     * One time zone shift: the instant it was recorded and the zone string stored with it.
     */
    data class TzChange(val utcTime: Date, val tzone: String){
        override fun toString(): String {
            return "TZShift(utcTime=$utcTime, tzone=$tzone)"
        }
    }
    /**
     * addTimeZoneChange keeps it newest first by inserting at index 0, and getTimeZoneForDate
     * relies on that order; loadTimeZoneChanges replaces it with records in the order
     * AppEventManager returns them.
     */
    private var tzChanges: MutableList<TzChange> = mutableListOf()

    private fun resetHistoricalReadingCount(){
        historicalReadingCount = 0
    }

    private fun resetInitialHistoricalReadingLifeCount(){
        initialHistoricalReadingLifeCount = -1
    }

    /**
     * Publishes the batch's start life count and count before resetting them, so the event carries
     * this batch's values and the next batch starts again from -1 and 0.
     */
    private fun completeHistoricalReading() {
        isHistoricalReadingOngoing = false
        eventBus.sendEvent(DbHistoricalRecordsEvent(initialHistoricalReadingLifeCount, historicalReadingCount))
        resetInitialHistoricalReadingLifeCount()
        resetHistoricalReadingCount()
    }

    /**
     * The receiver is Any? so it can be called directly on a flow item; the cast and the write
     * both sit inside the try, so any failure is logged and the flow keeps collecting.
     */
    private fun Any?.processFastDataEvent() {
        try {
            addCGMRecordToDatabaseWith(this as MSEvent)
        } catch (e: Exception) {
            Logger.error(TAG, "MSLibre3FastDataEvent addCGMRecordToDatabaseWith Exception ${e.message}")
        }
    }

    /**
     * The batch is marked ongoing and its start life count recorded before the store, so a reading
     * that fails to store still opens the batch; store failures are logged and swallowed.
     */
    private fun Any?.processHistoricalEvent() {
        isHistoricalReadingOngoing = true
        setInitialHistoricalLifeCount(this as MSEvent)
        try {
            addCGMRecordToDatabaseWith(this)
            historicalReadingCount += (this as? MSLibre3HistoricalReadingEvent)?.data?.size ?: 0
        } catch (e: Exception) {
            Logger.error(TAG, "MSLibre3HistoricalReadingEvent Exception ${e.message}")
        }
    }

    /**
     * Only a historical reading event with at least one data item sets the start; other event
     * types or an empty data list leave -1 in place.
     */
    private fun setInitialHistoricalLifeCount(event : MSEvent) {
        if(initialHistoricalReadingLifeCount == -1) {
            val event = (event as? MSLibre3HistoricalReadingEvent)
            (event?.data?.firstOrNull())?.also {
                initialHistoricalReadingLifeCount = it.lifeCount
                "Initial Historical reading lifecount set: $initialHistoricalReadingLifeCount"
            }
        }
    }

    /**
     * Stores the readings of one event and returns the stored realtime or fast-data reading;
     * historical events, unknown sensors and other event types give null. Store failures are
     * logged and rethrown, so each caller decides whether to swallow them.
     */
    private fun addCGMRecordToDatabaseWith(event: MSEvent): GlucoseReadingEntity? {
        when (event) {
            is MSLibre3RealtimeReadingEvent -> {
                // An unknown serial number skips the reading entirely: nothing is stored, nothing
                // is logged as an error, and null goes back to the caller.
                val sensorEntity = SensorEntityManager.getSensorBySerialNumber(event.serialNumber) ?: return null
                "addCGMRecordToDatabaseWith lifeCount: ${event.lifeCount} currentGlucose ${event.valueMgDl} timestampUTC ${event.localTime}\n"
                try {
                    // Arguments are positional and must follow addRealtimeReading's parameter
                    // order. Raw codes with no match fall back to NOT_DETERMINED, INVALID or
                    // ALARM_NOT_DETERMINED. Raw bytes become lowercase hex, so bytes 0x0A and 0xFF
                    // give "0aff". Element 4 of stateMap is passed as an Int, or 0 when stateMap
                    // is null.
                    val reading = GlucoseReadingManager.createReading(
                        sensorEntity,
                        event.lifeCount,
                        event.localTime,
                        CurrentUser.user().id,
                        event.valueMgDl,
                        event.uncappedValueMgDl,
                        0.0,
                        event.resultRange,
                        Trend.fromRawValue(event.trend) ?: Trend.NOT_DETERMINED,
                        event.rateOfChange,
                        event.dqFlag,
                        0,
                        if (event.isActionable) 1 else 0,
                        SensorCondition.fromRawValue(event.sensorCondition) ?: SensorCondition.INVALID,
                        0,
                        event.alarmPresentFlag,
                        event.alarmRemoveFlag,
                        event.alarmEpisodeFlag,
                        GlycemicAlarmStatus.fromRawValue(event.glycemicAlarm) ?: GlycemicAlarmStatus.ALARM_NOT_DETERMINED,
                        event.projectedGlucose,
                        event.temperature,
                        event.rawData?.joinToString("") { "%02x".format(it) } ?: "",
                        event.rssi,
                        false,
                        false,
                        event.stateMap?.let { it[4].toInt() } ?: 0,
                        0.0,
                        event.userResultRange
                    )
                    // While a backfill is in progress the sensor's current and historic life
                    // counts are left unchanged, so replayed readings never overwrite them.
                    if (!event.backFillInProgress) {
                        "addCGMRecordToDatabaseWith MSLibre3RealtimeReadingEvent (sensorEntity != null) sensorEntity.save() sensorEntity.activationDate ${sensorEntity.activationDateUTC} sensorEntity.activationDate.time ${sensorEntity.activationDateUTC.time}"
                        sensorEntity.currentLifeCount = event.lifeCount
                        sensorEntity.lastHistoricLifCount = event.historicLifeCount
                        // Each write opens the default Realm, runs one transaction and closes it;
                        // insertOrUpdate replaces the stored sensor with this copy and its new
                        // life counts.
                        val realm = getDefaultRealm()
                        executeTransaction(realm) { it.insertOrUpdate(sensorEntity) }
                    }
                    "FLAGS: Presented: ${reading.alarmPresentFlag} Episode: ${reading.alarmEpisodeFlag} Removed: ${reading.alarmRemoveFlag}"
                    return reading
                } catch (e: Exception) {
                    Logger.error(TAG, "addCGMRecordToDatabaseWith MSLibre3RealtimeReadingEvent (sensorEntity != null) Exception ${e.message}")
                    throw e
                }
            }
            is MSLibre3HistoricalReadingEvent -> {
                "HISTORICAL EVENT: ${event.data.size}"
                try {
                    // Without a serial number only Libre 3 devices (type 4) fall back to the active sensor
                    val sensorEntity = if (event.serialNumber != null) {
                        SensorEntityManager.getSensorBySerialNumber(event.serialNumber)
                    } else if (event.device.typeId == 4) {
                        SensorEntityManager.getSensorFromLastEvent()
                    } else {
                        null
                    }
                    // With no matching sensor the whole batch is dropped without an error, and the
                    // method falls through to return null.
                    if (sensorEntity != null) {
                        for (data in event.data) {
                            "\n\n////////////// HISTORICAL LIFECOUNT ${data.lifeCount} //////////////////\n\n"
                            "MSLibre3HistoricalReadingEvent lc ${data.lifeCount} utc ${data.readingTime} utc.time ${data.readingTime.time}"
                            // The same readingTime is passed as both times; only the zone string
                            // varies, taken from the recorded shifts for that instant.
                            val reading = GlucoseReadingManager.upsertReading(
                                sensorEntity,
                                data.lifeCount,
                                data.readingTime,
                                data.readingTime,
                                getTimeZoneForDate(data.readingTime),
                                data.valueMgDl,
                                data.dqFlag
                            )!!
                            // Each historic reading is queued for upload on its own unless the
                            // sensor in use is still warming up.
                            if (!SensorBaseRepository.isSensorWarmingUp()) {
                                eventBus.sendEvent(LVDataUploadEvent(reading.compositeKey, UploadType.HISTORIC_READING))
                            }
                        }
                        "addCGMRecordToDatabaseWith MSLibre3HistoricalReadingEvent sensorEntity.save() sensorEntity.activationDate ${sensorEntity.activationDateUTC} sensorEntity.activationDate.time ${sensorEntity.activationDateUTC.time}"
                        // The last data item's life count becomes the sensor's latest historic
                        // count; an empty data list makes last() throw, which is logged and
                        // rethrown.
                        sensorEntity.lastHistoricLifCount = event.data.last().lifeCount
                        val realm = getDefaultRealm()
                        executeTransaction(realm) { it.insertOrUpdate(sensorEntity) }
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, "addCGMRecordToDatabaseWith MSLibre3HistoricalReadingEvent Exception ${e.message}")
                    throw e
                }
            }
            is MSLibre3FastDataEvent -> {
                "FAST DATA: Lifecount ${event.lifeCount}"
                try {
                    // Serial lookup works the same way as in the historical branch, including the
                    // fallback for device type 4.
                    val sensorEntity = if (event.serialNumber != null) {
                        SensorEntityManager.getSensorBySerialNumber(event.serialNumber)
                    } else if (event.device.typeId == 4) {
                        SensorEntityManager.getSensorFromLastEvent()
                    } else {
                        null
                    }
                    if (sensorEntity != null) {
                        // Stores the current and historic values of one fast-data packet together,
                        // stamped with the zone for its reading time, and returns that stored
                        // reading.
                        return GlucoseReadingManager.backfillReading(
                            sensorEntity,
                            event.readingTime,
                            getTimeZoneForDate(event.readingTime),
                            event.lifeCount,
                            event.valueMgDl,
                            event.dqError,
                            event.historicLifeCount,
                            event.historicMgDl,
                            event.historicDQError,
                            event.rawData?.joinToString("") { "%02x".format(it) } ?: ""
                        )
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, "addCGMRecordToDatabaseWith MSLibre3FastDataEvent Exception ${e.message}")
                    throw e
                }
            }
            else -> return null
        }
        // Reached after the historical branch and when fast data finds no sensor, so both yield
        // null.
        return null
    }

    /**
     * Handles one realtime reading in fixed order: alarms, store, publish, current upload,
     * historic update and upload, then retention. Alarm failures are swallowed so storage still
     * runs; if storing throws or returns null, nothing after it runs and the exception is only
     * logged.
     */
    private fun handleRealtimeReading(event: MSLibre3RealtimeReadingEvent) {
        "Received MSLibre3RealtimeReadingEvent lc ${event.lifeCount} glycemicAlarm ${event.glycemicAlarm} resultRange ${event.resultRange}"

        // The Boolean result is ignored; alarm handling always runs before the reading is stored.
        processAlarmEvent(event)

        try {
            addCGMRecordToDatabaseWith(event)?.let {
                val dBRealtimeReadingEvent = DBRealtimeReadingEvent(it)
                "MSLibre3RealtimeReadingEvent send DBRealtimeReadingEvent $dBRealtimeReadingEvent"
                eventBus.sendEvent(dBRealtimeReadingEvent)

                // The setting is read as text, so only "true" in any case counts as legacy; null
                // or any other value gives false.
                val legacyUDO = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.LegacyUDO.toString()).toString().toBoolean()
                // A current reading is uploaded only when no sensor is still warming up, its dq
                // flag is 0, legacy UDO is off and uploads are not paused.
                if (!SensorBaseRepository.isSensorWarmingUp()
                    && event.dqFlag == 0
                    && !legacyUDO
                    && !AppPreferences.isUploadPaused()
                ) {
                    eventBus.sendEvent(LVDataUploadEvent(it.compositeKey, UploadType.CURRENT_READING))
                }

                // Runs only when the realtime event carried a historic value that was stored.
                updateHistoricGlucose(event)?.let { record ->
                    kHistoricInterval = if (legacyUDO) kLegacyUDOHistoricInterval else kL3UDOHistoricInterval
                    // With legacy off the interval is 5: a historic record at 100 with a realtime
                    // reading at 117 passes both checks (100 % 5 == 0, gap 17) and uploads, while
                    // a record at 101 or a realtime reading at 118 does not.
                    if (record.lifeCount % kHistoricInterval == 0
                        && event.lifeCount - record.lifeCount == 17
                        && !SensorBaseRepository.isSensorWarmingUp()
                        && event.historicDQFlag == 0
                        ) {
                        eventBus.sendEvent(LVDataUploadEvent(record.compositeKey, UploadType.HISTORIC_READING))
                    }
                }

                // Retention runs on the IO dispatcher, but runBlocking join makes this handler
                // wait until applyRetentionPolicy finishes; a garbage collection request follows.
                if (LibreAccountManager.isAccountLinked() && DataRetentionSettings.isRetentionEnabled()) {
                    val job = GlobalScope.launch(Dispatchers.IO) {
                        DataRetentionSettings.applyRetentionPolicy()
                    }
                    runBlocking {
                        job.join()
                    }
                    System.gc()
                }
            }
        } catch (e: Exception) {
            Logger.error(TAG, "MSLibre3RealtimeReadingEvent Exception ${e.message}")
        }


    }

    /**
     * Times a skipped reading from the active sensor's activation when no earlier reading can
     * serve as the base. Example: lifeCount 120 with the default ready time 60000 and drift 0
     * gives activation plus 7,200,000 + 60,000 ms, i.e. 121 minutes after activation. With no
     * sensor from the last event the skip is dropped.
     */
    private fun handleNoLastGlucoseReading(event: MSLibre3RealtimeReadingEvent) {
        SensorEntityManager.getSensorFromLastEvent()?.let { activeSensor ->
            val readyTime = prefs.getInt("SENSOR_READY_TIME", 60000)
            val driftTime = prefs.getInt("SENSOR_DRIFT_TIME", 0)

            event.localTime = Date.from(
                            Instant.ofEpochMilli(
                                activeSensor.activationDateUTC.time +
                                    (event.lifeCount * 60000L + readyTime + driftTime)
                            )
                        )

                    "noLastGlucoseReading MSLibre3RealtimeReadingEvent, glucoseReading not found\n" +
                            "event.lifeCount----------------> ${event.lifeCount}\n" +
                            "event.skipped------------------> ${event.skipped}\n" +
                            "activeSensor.serialNumber------> ${activeSensor.serialNumber}\n" +
                            "activeSensor.UID---------------> ${activeSensor.sensorUID}\n" +
                            "activeSensor.activationDateUTC-> ${activeSensor.activationDateUTC} ${activeSensor.activationDateUTC.time}\n" +
                            "event.localTime----------------> ${event.localTime} ${event.localTime.time}\n" +
                            "sensorReadyTime----------------> $readyTime\n" +
                            "sensorDriftTime----------------> $driftTime"

                    // The event was changed in place, so the skip-completed copy carries the new
                    // localTime.
                    eventBus.sendEvent(event.toSkipCompletedEvent())

        } ?: run {
                    "noLastGlucoseReading MSLibre3RealtimeReadingEvent, glucoseReading not found\n" +
                            "event.lifeCount ${event.lifeCount}\n" +
                            "event.skipped ${event.skipped}\n" +
                            "activeSensor == null. returning."
        }
    }

    /**
     * Returns whatever AlarmDetailManager returns, or false when it throws; the exception message
     * is logged.
     */
    private fun processAlarmEvent(event: MSLibre3RealtimeReadingEvent): Boolean {
        return try {
            AlarmDetailManager.handleRealtimeReading(event)
        } catch (exception: Exception) {
            Logger.error(TAG, "${exception.message}")
            false
        }
    }

    /**
     * Writes the historic value carried inside a realtime event. A historicLifeCount of 0 means
     * there is none, and an unknown sensor or a failed update also gives null, with failures only
     * logged.
     */
    private fun updateHistoricGlucose(event: MSEvent): GlucoseReadingEntity? {
        return when(event) {
            is MSLibre3RealtimeReadingEvent -> {
                if (event.historicLifeCount != 0) {
                    SensorEntityManager.getSensorBySerialNumber(event.serialNumber)?.let { sensorEntity ->
                        try {
                            "updateHistoricGlucose MSLibre3RealtimeReadingEvent lc ${event.historicLifeCount} mgdl ${event.historicValueMgDl} uncappedHist ${event.uncappedHistoricValueMgDl} dq ${event.historicDQFlag}"
                            // This return leaves the whole function from inside let, handing back
                            // the updated record.
                            return GlucoseReadingManager.updateHistoricGlucose(sensorEntity, event.historicLifeCount, event.historicValueMgDl, event.historicDQFlag, event.uncappedHistoricValueMgDl)
                        }
                        catch (exception: Exception) {
                            Logger.error(TAG, "updateHistoricGlucose MSLibre3RealtimeReadingEvent GlucoseDataManager.updateHistoricGlucose Exception ${exception.message}")
                        }
                    }
                }
                null
            }
            else -> null
        }
    }

    /**
     * Dispatches EventBus events by type. sensorEntity is one holder created per registration and
     * kept across calls, so it keeps the sensor set by the last activation event.
     */
    private fun onMSLibre3Event(sensorEntity: Ref.ObjectRef<SensorEntity?>, event: Any?) {
        when(event) {
            is MSLibre3DeviceActivatedEvent -> {
                "Received MSLibre3DeviceActivatedEvent for ${event.serialNumber}"
                try {
                    // The setting is a comma list: whitespace is stripped and each entry parsed as
                    // Int, so "1, 3" becomes [1, 3] and generation 3 sets true. A non-numeric
                    // entry throws, and the catch below then skips the rest of activation
                    // handling.
                    SensorApplyStageStore.setInPuckGens((AppConfig.retrieveConfigurationForKey(
                        AppConfigConstKeys.UserSettingsKeys.VitCPuckGen.toString()
                    ).toString().replace("\\s".toRegex(), "").split(",")).any { it.toInt() == event.generation })

                    // A known serial is reactivated in place with the new pin and date; a new
                    // serial first ends whatever sensor is currently active.
                    if (SensorEntityManager.getSensorBySerialNumber(event.serialNumber) != null)
                        sensorEntity.element = SensorEntityManager.updatePinAndActivation(
                            event.serialNumber,
                            event.blePin,
                            event.activationDateUTC,
                            SensorLifeState.ACTIVE.rawValue
                        )
                    else {
                        // The old sensor ends as EXPIRED with a TERMINATED sensor event, an alarm
                        // detail upload and a SENSOR_ENDED upload; when no sensor is active none
                        // of these happen.
                        terminateOldSensor(SensorLifeState.EXPIRED)?.also {
                            val sensorEventEntity = addSensorEvent(it, SensorStatus.TERMINATED)
                            sendAlarmDetailUpload()
                            eventBus.sendEvent(LVDataUploadEvent(sensorEventEntity.id, UploadType.SENSOR_ENDED))
                        }

                        "Going to add sensor ${event.serialNumber}"
                        // addSensorEntity returns an entity stored by now if there is one, else
                        // the copy of a newly built entity.
                        sensorEntity.element = addSensorEntity(event)
                    }
                    sensorEntity.element?.let {
                        // Whole minutes since activation: activation 14,400,000 ms ago gives 240,
                        // so a wearDuration of 240 or less marks the sensor expired.
                        val currentLifeCount = ((CurrentUser.now().time - event.activationDateUTC.time) / 60000L).toInt()
                        val sensorNotificationEvent =
                            if (currentLifeCount >= event.wearDuration) {
                                "MSLibre3DeviceActivatedEvent (currentLifeCount >= event.wearDuration) event.status ${event.status}"

                                // The expired state is saved at once through its own Realm
                                // transaction, before the activation event is published.
                                sensorEntity.element?.status = SensorLifeState.EXPIRED.rawValue
                                sensorEntity.element?.let { expiredSensor ->
                                    val realm = getDefaultRealm()
                                    executeTransaction(realm) { it.insertOrUpdate(expiredSensor) }
                                }

                                SensorStatus.EXPIRED
                            }
                            else{
                                SensorStatus.ACTIVATED
                            }

                        // element is non-null here because this block runs inside its let; the
                        // event is sent for both fresh and expired sensors.
                        val dBSensorActivatedEvent =
                            DBSensorActivatedEvent(sensorEntity.element!!, event.timerAcceleration)

                        "subscribeForCGMRecord MSLibre3DeviceActivatedEvent dBSensorActivatedEvent.activationDateUTC ${dBSensorActivatedEvent.activationDateUTC} dBSensorActivatedEvent.activationDateUTC.time ${dBSensorActivatedEvent.activationDateUTC.time}"
                        eventBus.sendEvent(dBSensorActivatedEvent)

                        // Bootstrapped activations still publish the database event but add no
                        // sensor event and send no SENSOR_EVENTS upload.
                        if(!event.isBootStrappedEvent) {
                            val sensorEventEntity = addSensorEvent(sensorEntity.element!!, sensorNotificationEvent)
                            eventBus.sendEvent(LVDataUploadEvent(sensorEventEntity.id, UploadType.SENSOR_EVENTS))
                        }
                    }
                    // Rebuilds the zone list from records since this activation, so later
                    // historical and fast-data readings use those shifts; this runs even when no
                    // entity was set.
                    loadTimeZoneChanges(event.activationDateUTC)

                    ServerBaseRepository.uploadSensorDataToServer()

                } catch (e: Exception) {
                    Logger.error(TAG, "MSLibre3DeviceActivatedEvent deviceActivated exception: ${e.message}")
                }
            }
            is MSLibre3RealtimeReadingEvent -> {
                handleRealtimeReading(event)
            }
            is MSLibre3HistoricalReadingEndEvent -> {
                completeHistoricalReading()
            }
            is MSLibre3SensorErrorEvent, is MSLibre3DisconnectEvent ->{
                // Error and disconnect both close an open batch, so its counters are published and
                // reset even without an end event.
                if(isHistoricalReadingOngoing){
                    completeHistoricalReading()
                }
                if(event is MSLibre3SensorErrorEvent) {
                    with(event) {
                        val hasActiveSensor = SensorBaseRepository.getActiveSensor() != null
                        "Received MSLibre3SensorErrorEvent triggering sensorTerminated sensorId->$serialNumber, hasActiveSensor $hasActiveSensor"

                        // Clears the patch context stored by MSLibre3AuthorizationCompleteEvent;
                        // this happens whether or not a sensor is active.
                        TridentMainApplication.instance
                            .applicationContext?.getSharedPreferences("Libre3PatchContext", Context.MODE_PRIVATE)
                            ?.edit()?.putString("Libre3PatchContext", null)?.apply()

                        // With no active sensor the error only clears the context: no ended event,
                        // no flags and no termination emit.
                        if (hasActiveSensor) {
                            eventBus.sendEvent(AMSensorEndedEvent(errorCode))
                            // Each listed code turns one detection flag on and the others off with
                            // a synchronous commit; unlisted codes change no flags but still send
                            // AMSensorEndedEvent and emit termination.
                            when (errorCode) {
                                3 -> {
                                    prefs.edit().putBoolean("ALARM_INSERT_FAIL_DETECTION", true)
                                        .putBoolean("ALARM_REPLACE_SENSOR_DETECTION", false)
                                        .putBoolean("SENSOR_ERROR_TERMINATION", false)
                                        .putBoolean("ALARM_SENSOR_ENDED_DETECTION", false).commit()
                                    val errorEvent = AppErrorEvent(
                                        "Please check your Sensor. If it is loose from your skin, please remove the Sensor and start a new one. If it is applied properly, try starting the Sensor again",
                                        366,
                                        ErrorCategory.SensorException.rawValue,
                                        true
                                    )
                                    sendSensorErrorAnalytics("366")
                                    logSensorTerminatedAnalytics("sensorTerminated", "365")
                                    Bootstrapper.rxEventBus.sendEvent(errorEvent)
                                }

                                5, 6 -> {
                                    logSensorTerminatedAnalytics("sensorExpired", "337")

                                    prefs.edit()
                                        .putBoolean("ALARM_SENSOR_ENDED_DETECTION", true)
                                        .putBoolean("ALARM_REPLACE_SENSOR_DETECTION", false)
                                        .putBoolean("ALARM_INSERT_FAIL_DETECTION", false)
                                        .putBoolean("SENSOR_ERROR_TERMINATION", false).commit()
                                }

                                7, 8 -> {
                                    prefs.edit().putBoolean("ALARM_REPLACE_SENSOR_DETECTION", true)
                                        .putBoolean("ALARM_INSERT_FAIL_DETECTION", false)
                                        .putBoolean("SENSOR_ERROR_TERMINATION", false)
                                        .putBoolean("ALARM_SENSOR_ENDED_DETECTION", false).commit()
                                    // For code 8 a second commit turns SENSOR_ERROR_TERMINATION on
                                    // and REPLACE off, so the net result is
                                    // SENSOR_ERROR_TERMINATION alone set to true.
                                    if (errorCode == 8) {
                                        prefs.edit().putBoolean("SENSOR_ERROR_TERMINATION", true)
                                            .putBoolean("ALARM_REPLACE_SENSOR_DETECTION", false)
                                            .commit()
                                    }

                                    logSensorTerminatedAnalytics("sensorTerminated", "365")
                                }
                            }
                            _sensorTerminationFlow.tryEmit(true)
                        }
                    }
                } else {
                    // The sensor link is lost: BleConnectRetryReceiver takes it up again a minute later.
                    val context = TridentMainApplication.instance
                    context.getSystemService(android.app.AlarmManager::class.java).set(
                        android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60_000L,
                        PendingIntent.getBroadcast(context, 0, Intent(context, BleConnectRetryReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
                    )
                }
            }
            is MSLibre3EventLogEvent -> {
                with(event) {
                    // Stores the log index on the sensor named in the event; the same index is
                    // stored again below on the sensor from the last event.
                    SensorEntityManager.updateLastEvent(serialNumber, index)

                    val timestamp = AppClock.getCurrentTime().time
                    // eventData 4011 is stored under the SensorException category, while a value
                    // such as 12 is stored as 12.
                    val errorId = if(eventData in 4001..4999) ErrorCategory.SensorException.rawValue else eventData
                    AppEventManager.addBlocking(
                        eventType = errorId, timestampUTC = Date(timestamp), timeZone = CurrentUser.user().id,
                        eventMsg = "$event", lifeCount = "$eventData", isDisplayEvent = needsDisplay(), errorId = errorData
                    )
                    // Acts only after a patch status with state 7 or 8: writes a second,
                    // displayable record with error 365 and the formatted error data, sends
                    // analytics, then clears the flag so it fires once.
                    if(patchPendingtermination && eventData == 4011) {
                        val formattedErrorData =
                            DialogUtils.formatErrorData(errorData)
                        AppEventManager.addBlocking(
                            eventType = errorId,
                            timestampUTC = DateTimeHelper.fromTimeOsFunctions(AppCore.timeOsFunctions).toDate(),
                            timeZone = CurrentUser.user().id,
                            eventMsg = "MSEventLog",
                            lifeCount = "365, $formattedErrorData",
                            isDisplayEvent = true,
                            errorId = 365
                        )
                        sendSensorErrorAnalytics("365$formattedErrorData")
                        patchPendingtermination = false
                    }
                    // For data 4224 through 4235 the analytics errorCode keeps only the first
                    // character, e.g. 4230 gives "4".
                    if(eventData in 4224..4235) {
                        val bundle = Bundle().apply {
                            putString("module", "sensor")
                            putString("action", "authenticationFailure")
                            putString("type", "SensorAuthFailure")
                            putString("errorCode", "${this@with.eventData}".take(1))
                        }
                        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_auth_failure", bundle)
                        ServiceDirectory.INSTANCE.analyticsManager.logAsEventOrNFException(AnalyticsKeys.AuthFailureType.SensorAuthFailure.key, bundle)
                    }
                    SensorEntityManager.getSensorFromLastEvent()?.let {
                        SensorEntityManager.updateLastEvent(it.serialNumber, index)
                    }
                }
            }
            is MSLibre3AuthorizationCompleteEvent -> TridentMainApplication.instance
                .applicationContext?.getSharedPreferences("Libre3PatchContext", Context.MODE_PRIVATE)
                ?.edit()?.putString("Libre3PatchContext", Base64.getEncoder().encodeToString(event.wrappedkAuth))?.apply()
                ?: Logger.error(TAG, "Unable to persist patch context")
            is MSLibre3FactoryDataEvent -> {
                with(event) {
                    SensorEntityManager.updateFactoryData(serialNumber, factoryData)
                }
            }
            is MSLibre3PatchStatusEvent -> {
                with(event) {
                    // Overwritten on every patch status, so a later status without state 7 or 8
                    // clears a pending termination.
                    patchPendingtermination = patchState == 7 || patchState == 8
                    // Every patch status is stored as a SensorException record, displayed or not
                    // according to the event's display flag.
                    AppEventManager.addBlocking(
                        eventType = ErrorCategory.SensorException.rawValue,
                        timestampUTC = DateTimeHelper.fromTimeOsFunctions(AppCore.timeOsFunctions).toDate(),
                        timeZone = CurrentUser.user().id,
                        eventMsg = "$event",
                        lifeCount = "$patchEventData",
                        isDisplayEvent = display,
                        errorId = patchErrorData
                    )
                    "EventLog updated for MSLibre3PatchStatusEvent patchEventData: $patchEventData"
                }
            }
            is MSLibre3EndCurrentSensorEvent -> {
                // The sensor manager terminates first; the database side then mirrors the
                // new-serial path of activation, with nothing logged when no sensor is active.
                Bootstrapper.appCore.terminateSensor()
                terminateOldSensor(SensorLifeState.EXPIRED)?.also {
                    val sensorEventEntity = addSensorEvent(it, SensorStatus.TERMINATED)
                    sendAlarmDetailUpload()
                    eventBus.sendEvent(LVDataUploadEvent(sensorEventEntity.id, UploadType.SENSOR_ENDED))
                }
            }
        }
    }

    /**
     * Stores each AppErrorEvent as an app event record. Code 373 is stored as "DqEvent" with code
     * and message joined in lifeCount; others are stored with their message. Codes 367 and 372
     * then get a second record typed as a BLE error.
     */
    private fun onLoggingEvent(event: Any?) {
        when(event) {
            is AppErrorEvent -> {
                val errorCode = event.errorCode
                if(errorCode == 373){
                    AppEventManager.addBlocking(
                        eventType = event.category,
                        timestampUTC = Date(AppClock.getCurrentTime().time),
                        timeZone = CurrentUser.user().id,
                        eventMsg = "DqEvent",
                        lifeCount = "${event.errorCode},${event.message}",
                        isDisplayEvent = event.displayEvent,
                        errorId = event.errorCode
                    )
                }
                else{
                    // The returned record's id is what a scan-error upload refers to.
                    val dBAppEventLogEvent = AppEventManager.addBlocking(
                        eventType = event.category,
                        timestampUTC = Date(AppClock.getCurrentTime().time),
                        timeZone = CurrentUser.user().id,
                        eventMsg = event.message,
                        lifeCount = event.errorCode.toString(),
                        isDisplayEvent = event.displayEvent,
                        errorId = event.errorCode
                    )
                    // The scan-error upload goes through rxEventBus, not the EventBus used by the
                    // other handlers.
                    if(event.category == ErrorCategory.SensorScanUdoLogError.rawValue)
                        Bootstrapper.rxEventBus.sendEvent(
                        LVDataUploadEvent(
                            dBAppEventLogEvent.id,
                            UploadType.SCAN_ERROR
                        )
                    )
                    // Only code 380 on this path sends streaming error analytics.
                    if(errorCode == 380)
                        sendSensorErrorAnalytics("380")
                }
                if(errorCode == 367 || errorCode == 372){
                    AppEventManager.addBlocking(
                        eventType = BleEventType.Error.rawValue,
                        timestampUTC = Date(AppClock.getCurrentTime().time),
                        timeZone = CurrentUser.user().id,
                        eventMsg = "SensorException",
                        lifeCount = "${event.errorCode},${event.message}",
                        isDisplayEvent = event.displayEvent,
                        errorId = event.errorCode
                        )
                }
                "LoggingEvent received for errorCode ${event.errorCode}"
            }
        }
    }

    /**
     * Rebuilds a skipped reading as a realtime event, gives it a computed localTime and
     * republishes it as a skip-completed event; events whose skipped flag is false are dropped.
     * The cast throws for any other event type.
     */
    private fun onSkipEvent(event: Any?){
        val realtimeEvent= (event as MSLibre3SkipEvent).toRealtimeReadingEvent()
        "subscribeMSSkipEvent MSLibre3RealtimeReadingEvent event.lifeCount ${realtimeEvent.lifeCount} event.skipped ${realtimeEvent.skipped}"

        if(realtimeEvent.skipped) {
            GlucoseReadingManager.getLatestReading()?.let { latestReading ->
                "subscribeMSSkipEvent MSLibre3RealtimeReadingEvent lastReading.lifeCount ${latestReading.lifeCount} lastReading.timestampUTC ${latestReading.timestampUTC} ${latestReading.timestampUTC.time}"
                // Latest reading at life count 100 and time T with a skip at 105 gives T + 5 ×
                // 60000 ms.
                if (latestReading.lifeCount < realtimeEvent.lifeCount) {
                    realtimeEvent.localTime = Date.from(
                        Instant.ofEpochMilli(
                            latestReading.timestampUTC.time +
                                    (realtimeEvent.lifeCount - latestReading.lifeCount) * 60000L
                        )
                    )
                    "subscribeMSSkipEvent MSLibre3RealtimeReadingEvent \n" +
                            "event.lifeCount > lastReading.lifeCount\n" +
                            "event.lifeCount----------> ${realtimeEvent.lifeCount}\n" +
                            "lastReading.lifeCount----> ${latestReading.lifeCount}\n" +
                            "event.skipped------------> ${realtimeEvent.skipped}\n" +
                            "lastReading.timestampUTC-> ${latestReading.timestampUTC} ${latestReading.timestampUTC.time}\n" +
                            "event.localTime----------> ${realtimeEvent.localTime} ${realtimeEvent.localTime.time}"

                    eventBus.sendEvent(realtimeEvent.toSkipCompletedEvent())
                } else {
                    var glucoseReading: GlucoseReadingEntity? = null
                    // Readings at life counts 90, 95 and 110 with a skip at 100: sorted ascending,
                    // the walk back from 110 stops at 95, so the time becomes that reading's
                    // timestamp plus 5 minutes.
                    val notHistoricReadings =
                        GlucoseReadingManager.getAllReadings().sortedWith(compareBy { it.lifeCount })
                    // Walk back from the newest reading to the last one before the skipped reading
                    var itr = notHistoricReadings.listIterator(notHistoricReadings.size)
                    while (itr.hasPrevious()) {
                        val item = itr.previous()
                        if (item.lifeCount < realtimeEvent.lifeCount) {
                            glucoseReading = item
                            break
                        }
                    }

                    glucoseReading?.let {
                        realtimeEvent.localTime = Date.from(
                            Instant.ofEpochMilli(
                                it.timestampUTC.time +
                                        (realtimeEvent.lifeCount - it.lifeCount) * 60000L
                            )
                        )

                        "subscribeMSSkipEvent MSLibre3RealtimeReadingEvent\n" +
                                "event.lifeCount > glucoseReading.lifeCount\n" +
                                "event.lifeCount-------------> ${realtimeEvent.lifeCount}\n" +
                                "glucoseReading.lifeCount----> ${it.lifeCount}\n" +
                                "event.skipped---------------> ${realtimeEvent.skipped}\n" +
                                "glucoseReading.timestampUTC-> ${it.timestampUTC} ${it.timestampUTC.time}\n" +
                                "event.localTime-------------> ${realtimeEvent.localTime} ${realtimeEvent.localTime.time}"

                        eventBus.sendEvent(realtimeEvent.toSkipCompletedEvent())
                    }?:run {
                        // No stored reading lies before the skip, so the time comes from the
                        // sensor's activation instead.
                        handleNoLastGlucoseReading(realtimeEvent)
                    }
                }
            }?:run {
                // With no stored readings at all, activation time is the only base left.
                handleNoLastGlucoseReading(realtimeEvent)
            }
        }
    }

    /**
     * Copies fields by position, so the order must match the constructor; swapping two values of
     * the same type would still compile and store them in the wrong fields.
     */
    private fun MSLibre3RealtimeReadingEvent.toSkipCompletedEvent(): MSLibre3SkipCompletedEvent{
        return MSLibre3SkipCompletedEvent(
            serialNumber,
            lifeCount,
            localTime,
            valueMgDl,
            trend,
            rateOfChange,
            dqFlag,
            actionable,
            sensorCondition,
            glycemicAlarm,
            historicLifeCount,
            historicValueMgDl,
            historicDQFlag,
            resultRange,
            temperatureRange,
            temperature,
            projectedGlucose,
            rawData,
            uncappedValueMgDl,
            uncappedHistoricValueMgDl,
            backFillInProgress,
            userResultRange,
            skipped
        )
    }

    /**
     * The same positional copy in reverse; actionableResult fills the realtime event's actionable
     * slot.
     */
    private fun MSLibre3SkipEvent.toRealtimeReadingEvent(): MSLibre3RealtimeReadingEvent{
        return MSLibre3RealtimeReadingEvent(
            serialNumber,
            lifeCount,
            localTime,
            valueMgDl,
            trend,
            rateOfChange,
            dqFlag,
            actionableResult,
            sensorCondition,
            glycemicAlarm,
            historicLifeCount,
            historicValueMgDl,
            historicDQFlag,
            resultRange,
            temperatureRange,
            temperature,
            projectedGlucose,
            rawData,
            uncappedValueMgDl,
            uncappedHistoricValueMgDl,
            backFillInProgress,
            userResultRange,
            skipped
        )
    }

    /**
     * Ends the sensor held by SensorBaseRepository and returns its updated entity, or null when
     * none is active or the update returns null. Exceptions are logged and rethrown to the caller.
     */
    private fun terminateOldSensor(oldSensorLifeState: SensorLifeState): SensorEntity? {
        return try {
            SensorBaseRepository.getActiveSensor()?.let { oldActiveSensor ->
                "terminateOldSensor (oldActiveSensor = ${oldActiveSensor.serialNumber}"
                // The new state is written together with a life count of 0.
                SensorEntityManager.updateStatusAndLifeCount(oldActiveSensor.serialNumber, oldSensorLifeState, 0)?.also {
                    // An insertion failure leaves the last used serial unchanged; every other end
                    // state records this serial.
                    if(oldSensorLifeState != SensorLifeState.INSERTION_FAILED)
                       AppCore.updateLastUsedSerial(it.serialNumber)
                }
            }
        } catch (e: Exception) {
            Logger.error(TAG, "terminateSensor Exception ${e.message}")
            throw e
        }
    }

    /**
     * Registers the MSLibre3Event and AMEvent handlers; the holder is created here, so a second
     * call gives the new handler its own empty holder.
     */
    fun registerEventListeners(){
        val sensorEntity: Ref.ObjectRef<SensorEntity?> = Ref.ObjectRef()
        eventBus.registerEvent(
            RECEIVER_ID_DB_LISTENER,
            MSLibre3Event::class.java,
            false
        ) { event ->
            onMSLibre3Event(sensorEntity, event)
        }

        eventBus.registerEvent(RECEIVER_ID_DB_LISTENER, AMEvent::class.java, false) { event ->
            when(event){
                is AMSensorEndedEvent -> {
                    "registerEvent AMSensorEndedEvent::>${event.endedEarly}"
                    try {
                        // endedReason 3 ends the sensor as INSERTION_FAILED; every other reason
                        // ends it as EXPIRED.
                        var exitReason: SensorLifeState = SensorLifeState.EXPIRED
                        if(event.endedReason == 3) exitReason = SensorLifeState.INSERTION_FAILED

                        // The stored ending time is reset to 0 before the sensor is ended, even if
                        // the ending below fails; its ending-soon warnings are taken back.
                        prefs.edit().putLong("SENSOR_ENDING_AT", 0L).apply()
                        PendingAlarmReceiver.CancelAlarms(TridentMainApplication.instance)

                        terminateOldSensor(exitReason)?.also {
                            // The else block runs while the argument is built, so the
                            // ALARM_SENSOR_ENDED_DETECTION flag and the termination emit happen
                            // before the sensor event exists, and only when the sensor did not end
                            // early.
                            val sensorEventEntity = addSensorEvent(it, if(event.endedEarly) SensorStatus.TERMINATED else{
                                prefs.edit().putBoolean("ALARM_SENSOR_ENDED_DETECTION", true).commit()
                                _sensorTerminationFlow.tryEmit(true)
                                SensorStatus.EXPIRED

                            })
                            eventBus.sendEvent(LVDataUploadEvent(sensorEventEntity.id, UploadType.SENSOR_ENDED))

                            sendAlarmDetailUpload()

                            // Uses up a pending termination from patch state 7 or 8, writing one
                            // displayable 365 record and clearing the flag.
                            if(patchPendingtermination) {
                                AppEventManager.addBlocking(
                                    eventType = ErrorCategory.SensorException.rawValue,
                                    timestampUTC = DateTimeHelper.fromTimeOsFunctions(AppCore.timeOsFunctions).toDate(),
                                    timeZone = CurrentUser.user().id,
                                    eventMsg = "365",
                                    lifeCount = "365",
                                    isDisplayEvent = true,
                                    errorId = 365
                                )
                                patchPendingtermination = false
                                sendSensorErrorAnalytics("365")
                            }
                        }
                    }
                    catch (e: Exception){
                        Logger.error(TAG, "registerEvent AMSensorEndedEvent Exception ${e.message}")
                    }
                }
                is AMAlarmReset -> {
                    AlarmDetailManager.onAlarmReset(event)
                }
            }
        }
    }

    /**
     * Merges the historical and fast-data flows into one collector launched in GlobalScope;
     * unregisterEventListeners does not stop it, and other event types from the flows are ignored.
     */
    fun collectSensorStreams(){
        merge(
            CGMRecordBaseRepository.getHistoricalReadingAsFlow(RECEIVER_ID_DB_LISTENER),
            CGMRecordBaseRepository.getFastDataAsFlow(RECEIVER_ID_DB_LISTENER)
        ).onEach { event ->
            when (event) {
                is MSLibre3HistoricalReadingEvent -> event.processHistoricalEvent()
                is MSLibre3FastDataEvent -> event.processFastDataEvent()
            }
        }.launchIn(GlobalScope)
    }

    /**
     * AppErrorEvents arrive on RxEventBus, separate from the EventBus handlers, and are stored by
     * onLoggingEvent.
     */
    fun registerRxEventListener(){
        RxEventBus.getInstance()
                .register(
                    RECEIVER_ID_DB_LISTENER,
                    AppErrorEvent::class.java,
                    false
                ) { event: AppErrorEvent ->
                    onLoggingEvent(event)
                }
    }

    /**
     * Registered on its own rather than in registerEventListeners, but removed by the same
     * receiver id.
     */
    fun registerSkipEventListener(){
        eventBus.registerEvent(
            RECEIVER_ID_DB_LISTENER,
            MSLibre3SkipEvent::class.java,
            false
        ) { event ->
            onSkipEvent(event)
        }
    }

    fun unregisterEventListeners(){
        eventBus.unRegisterReceiver(RECEIVER_ID_DB_LISTENER)
    }

    /**
     * Returns a stored sensor as it is, without refreshing its activation data; otherwise builds
     * an ACTIVE entity with zero life counts, "0" calibration values and a Base64 pin, and returns
     * what copySensor gives back. Failures are logged and rethrown to the activation handler's
     * catch.
     */
    private fun addSensorEntity(event: MSLibre3DeviceActivatedEvent): SensorEntity {
        return try {
            //    get reference to sensorEntity
            SensorEntityManager.getSensorBySerialNumber(event.serialNumber)
                ?.apply {
                    "addSensorEntity (existingEntity != null) existingEntity.activationDateUTC $activationDateUTC existingEntity.activationDateUTC.time ${activationDateUTC.time}"
                }
                ?: run {
                    "addSensorEntity event.activationDateUTC ${event.activationDateUTC} activationDateUTC.time ${event.activationDateUTC.time}"
                    val newlyActivatedSensor = SensorEntity(
                        deviceType = event.deviceType,
                        serialNumber = event.serialNumber,
                        sensorUID = event.deviceUID,
                        productType = event.productType,
                        localization = event.localization,
                        generation = event.generation,
                        calibX1 = "0",
                        calibX2 = "0",
                        fwVersion = event.fwVersion,
                        activationDateUTC = event.activationDateUTC,
                        blePin = Base64.getEncoder().encodeToString(event.blePin),
                        warmupDuration = event.warmupDuration,
                        wearDuration = event.wearDuration,
                        currentLifeCount = 0,
                        lastHistoricLifCount = 0,
                        sensorState = SensorLifeState.ACTIVE.rawValue,
                        patchSpecifiedAppMode = event.readerID,
                        additionalProductInfo = null,
                        securityVersion = event.securityVersion,
                        maxWarmupTime = 0
                    )
                    SensorEntityManager.copySensor(newlyActivatedSensor)
                }
        } catch (e: Exception) {
            Logger.error(TAG, "addSensorEntity ERROR: ${e.message}")
            throw e
        }
    }

    /**
     * Sends one sensor_error_streaming event whose errorCode is the given string, e.g. "365" plus
     * formatted error data.
     */
    private fun sendSensorErrorAnalytics(errorCode: String) {
        val bundle = Bundle()
        bundle.putString("module", "sensor")
        bundle.putString("action", "stream")
        bundle.putString("errorCode", errorCode)
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_error_streaming", bundle)
    }

    /**
     * Always sends both sensor_terminated and sensor_terminated_expired; errorCode "337" also
     * sends streaming error analytics.
     */
    private fun logSensorTerminatedAnalytics(endReason: String, errorCode: String) {
        val bundle = Bundle()
        bundle.putString("module", "sensor")
        bundle.putString("action", "terminate")
        bundle.putString("endReason", endReason)
        bundle.putString("errorCode", errorCode)
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_terminated", bundle)
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_terminated_expired")
        if (errorCode == "337") {
            sendSensorErrorAnalytics("337")
        }
    }

    /**
     * eventDataType stores the enum ordinal, so reordering SensorStatus changes the stored type
     * values. Failures are logged and rethrown.
     */
    fun addSensorEvent(sensorEntity: SensorEntity, sensorEventType: SensorStatus): SensorEventEntity {
        return try {
            "Add Sensor event ${sensorEntity.serialNumber}, ${sensorEventType.rawValue}"
            SensorEventManager.createSensorEvent(
                sensor = sensorEntity,
                recordNumber = 0,
                timestampUTC = DateTimeHelper.fromTimeOsFunctions(AppCore.timeOsFunctions).toDate(),
                eventCode = sensorEventType,
                value = sensorEventType.ordinal.toDouble()
            )
        } catch (e: Exception) {
            Logger.error(TAG, "addCGMRecordToDatabaseWith MSLibre3RealtimeReadingEvent Exception ${e.message}")
            throw e
        }
    }

    /**
     * Records a sensor's new status (e.g. warming up, activated) as a sensor event and queues that
     * event for upload.
     */
    fun updateSensorStatus(sensorEntity: SensorEntity, status: SensorStatus) {
        val sensorEventEntity = addSensorEvent(sensorEntity, status)
        eventBus.sendEvent(LVDataUploadEvent(sensorEventEntity.id, UploadType.SENSOR_EVENTS))
    }

    /**
     * Prepending keeps the list newest first. The record is stored with errorId 46, the code
     * loadTimeZoneChanges queries when it rebuilds the list.
     */
    fun addTimeZoneChange(localTime: Date, tzCode: String){
        tzChanges.add(0, TzChange(localTime, tzCode))
        AppEventManager.addBlocking(
            eventType = BleEventType.AppException.rawValue,
            timestampUTC = localTime,
            timeZone = tzCode,
            eventMsg = "",
            lifeCount = "",
            isDisplayEvent = false,
            errorId = 46
        )
        "TZShift $localTime --> $tzCode"
    }

    fun isReceiverRegistered2(): Boolean{
        return EventBus.getInstance().isReceiverRegistered(RECEIVER_ID_DB_LISTENER)
    }
    /**
     * Replaces the whole list with stored shift records since activation, so shifts added before
     * the query but never stored are lost.
     */
    fun loadTimeZoneChanges(activationTime: Date){
        val changes = AppEventManager.getEventsByErrorCodeSince(46, activationTime)
        tzChanges = mutableListOf()
        changes.forEach { entity ->
            tzChanges.add(TzChange(entity.timestampUTC, entity.timeZone))
            "TZ record ${entity.timestampUTC} --> ${entity.timeZone}"
        }
        "TZ ${changes.size} record(s) found for date $activationTime"
    }

    /**
     * Walks shifts newest first, keeping the zone of each shift later than the date and stopping
     * at the first at or before it. The result is the zone of the earliest shift after the date,
     * or CurrentUser.user().id when none is later. Shifts at 200 (B) then 100 (A): date 250 gives
     * the default, 150 gives B, 50 gives A.
     */
    private fun getTimeZoneForDate(date: Date): String{
        var tzone = CurrentUser.user().id
        for(change in tzChanges){
            if(date >= change.utcTime) break
            tzone = change.tzone
        }
        return tzone
    }

    /**
     * Writes an ALARM_NONE alarm detail stamped with the current time and queues its id for
     * ALARM_DETAIL upload; it runs each time a sensor is ended here.
     */
    fun sendAlarmDetailUpload(){
        val currentTime = AppClock.getCurrentTime()
        AlarmDetailManager.addBlocking(
            0, 0L, currentTime, AlarmType.ALARM_NONE.rawValue,
            true, false, false, false, false, false, false, 0, 0, 0
        ).also {
            eventBus.sendEvent(LVDataUploadEvent(it.id, UploadType.ALARM_DETAIL))
        }
    }
}
