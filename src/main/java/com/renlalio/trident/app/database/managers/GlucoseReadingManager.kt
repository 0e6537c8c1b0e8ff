/*
 * Reads and writes glucose reading records in the default Realm from one object whose only state
 * is its log tag. Every query opens a realm, runs, and copies the results out with copyFromRealm
 * before the realm closes, so callers only ever get detached objects. Changes to those copies are
 * stored only when an update path writes them back. Each update path fetches a detached copy by
 * sensor serial and lifeCount, sets fields and writes it back in a transaction, and some fall back
 * to createReading when no row matches. ReadingKind supplies the in-memory filters used by the
 * range and before/after queries, and the latest-reading lookups build on
 * getCurrentReadingsBefore.
 */
package com.renlalio.trident.app.database.managers

import android.util.Log
import app.glucose.GlycemicAlarmStatus
import app.glucose.ReadingStatus
import app.glucose2.Trend
import com.renlalio.trident.app.database.ext.executeTransaction
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.hasAnnotation
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.util.DateUtil
import io.realm.Realm
import io.realm.Sort
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object GlucoseReadingManager : BaseDatabaseManager() {
    /**
     * Log tag; holds the fully qualified JVM class name of this object.
     */
    private val TAG = this.javaClass.name

    /**
     * Decides from lifeCount alone which rows count as current or historical readings. The filters
     * run in memory after the Realm query, not inside it.
     */
    enum class ReadingKind {
        CURRENT , HISTORICAL ;
        /**
         * Step between historical samples: a lifeCount that is a multiple of this counts as
         * historical, which matches the flag createReading sets with lifeCount.rem(5).
         */
        val HISTORICAL_READING_INTERVAL = 5
        /**
         * Builds a new predicate on each access. Example: lifeCount 15 passes both kinds, 7 passes
         * only CURRENT, and 0 passes only HISTORICAL because 0 % 5 is 0.
         */
        val readingFilter: (GlucoseReadingEntity) -> Boolean
            get() {
                return { reading ->
                     when (this@ReadingKind) {
                        CURRENT -> { reading.lifeCount != 0 }
                        HISTORICAL -> reading.lifeCount % HISTORICAL_READING_INTERVAL == 0
                    }
                }
            }
    }

    /**
     * Returns detached readings whose timestampUTC lies in the inclusive range, that have
     * isHistoric set and a nonzero historicGlucose; all three conditions must hold.
     */
    private fun queryReadingsBetween(startTimestamp: Date, endTimestamp: Date): List<GlucoseReadingEntity> {
        val realm = getDefaultRealm()
        // use closes the realm when the block ends, so the copy has to be taken inside the block
        // for the returned objects to stay readable.
        return realm.use {
            val proxies = realm.where(GlucoseReadingEntity::class.java).apply {
                between("timestampUTC", startTimestamp, endTimestamp)
                equalTo("isHistoric", true)
                and()
                notEqualTo("historicGlucose", 0.0)
            }.findAll()
            realm.copyFromRealm(proxies)
        }
    }

    /**
     * Runs one bounded Realm query around a date, then filters and reorders the rows in memory. It
     * backs the before/after lookups for both reading kinds.
     */
    private fun queryReadingsFiltered(
        date: Date,
        relation: String,
        sort: Sort,
        limit: Int,
        filter: (GlucoseReadingEntity) -> Boolean
    ): List<GlucoseReadingEntity> {
        return getDefaultRealm().use { realm ->
            val unfiltered = realm.where(GlucoseReadingEntity::class.java).apply {
                // The relation string picks the date bound. ">" means on or after the date and "<"
                // means strictly before it; any other string adds no date condition, so the query
                // spans all readings.
                when (relation) {
                    ">" -> {
                        greaterThanOrEqualTo(GlucoseReadingEntity::timestampUTC.name, date)
                    }
                    "<" -> {
                        lessThan(GlucoseReadingEntity::timestampUTC.name, date)
                    }
                }
                sort(GlucoseReadingEntity::timestampUTC.name,sort)
                // The limit is applied before the in-memory filter, so fewer than limit rows can
                // come back. getCurrentReadingsBefore(now, 1) takes the single newest row before
                // now; if that row has lifeCount 0, the CURRENT filter drops it and the list is
                // empty.
                limit(limit.toLong())
            }.findAll()
            // Whatever the Realm sort direction, the result is re-sorted by lifeCount ascending,
            // so a descending "before" query comes back with the lowest lifeCount first.
            val selected = unfiltered.asSequence()
                    .filter(filter)
                    .sortedBy { element -> element.lifeCount }
                    .toList()
            // selected is a plain list of managed objects, and copyFromRealm detaches each one
            // while the realm is still open.
            realm.copyFromRealm(selected)
        }
    }


    /**
     * Loads every reading in the inclusive timestamp range with no limit and applies filter in
     * memory. Unlike queryReadingsFiltered, it keeps Realm's result order and does not re-sort.
     */
    private fun filterReadingsBetween(startTimestamp: Date, endTimestamp: Date,
                                      filter: (GlucoseReadingEntity) -> Boolean
    ): List<GlucoseReadingEntity> {
        getDefaultRealm().use { realm ->
            val proxies = realm.where(GlucoseReadingEntity::class.java).apply {
                between("timestampUTC", startTimestamp, endTimestamp)
            }.findAll()
            val selected = proxies
                    .filter(filter)
            // Returning from inside use still closes the realm, and only after the copy has been
            // made.
            return realm.copyFromRealm(selected)
        }
    }

    /**
     * Updates only an existing row found by sensor serial and lifeCount. When none matches,
     * nothing is written and null is returned; otherwise the updated detached copy is returned.
     */
    @Synchronized // one reading's read and write-back at a time, as in updateViewedBlocking
    fun updateHistoricGlucose(sensor: SensorEntity, lifeCount: Int, historicGlucose: Double,
                              historicDqFlag: Int, uncappedHistoric: Double)
            = getReadingBySensorAndLifeCount(sensor.serialNumber, lifeCount)?.apply {
        this.historicGlucose = historicGlucose
        this.historicDqFlag = historicDqFlag
        this.uncappedHistoric = uncappedHistoric
        // The fetched copy is detached, so a separate realm is opened to write it back and is
        // closed after the transaction.
        val realm = getDefaultRealm()
        realm.executeTransaction {
            // When hasAnnotation reports true for the entity, the write goes through
            // insertOrUpdate after the key step below; otherwise insert is used.
            if(hasAnnotation(this)){
                val glucoseReadingEntityClass =
                    GlucoseReadingEntity::class.java.getSimpleName()
                val schema = it.schema.get(glucoseReadingEntityClass)
                val primaryKeyName = schema?.primaryKey
                // Next key candidate: the current maximum of the primary key field plus one, or 1
                // when there is no key field or no rows. Example: stored keys up to 41 give 42.
                var lastId =
                    if (primaryKeyName != null) it.where(GlucoseReadingEntity::class.java)
                        .max(
                            primaryKeyName
                        )?.toLong() ?: 0L else 0L
                lastId++
                val schema2 =
                    it.schema.get(glucoseReadingEntityClass)
                val primaryKeyName2 = schema2?.primaryKey
                if (primaryKeyName2 != null) {
                    // Sets the declared key field by reflection. The candidate is written only
                    // when the field holds null, so an entity that already has a key keeps it, and
                    // the field's accessibility flag is restored afterwards.
                    val id = this.javaClass.getDeclaredField(primaryKeyName2)
                    try {
                        val accessible = id.isAccessible
                        id.isAccessible = true
                        val exisitingKey: Any? = id.get(this)
                        if (exisitingKey == null) {
                            id[this] = lastId
                        }
                        id.isAccessible = accessible
                    } catch (e: IllegalArgumentException) {
                        throw IllegalArgumentException(
                            "Primary key field " + primaryKeyName2 + " must " +
                                    "be of type Long to set a primary key automatically"
                        )
                    }
                }
                    it.insertOrUpdate(this)
            } else {
                it.insert(this)
            }
        }
        realm.close()
    }

    /**
     * Builds a new entity from the given values, stores it with insertOrUpdate and returns that
     * same instance. Enum arguments are stored by their rawValue, and any exception is logged and
     * rethrown, so the caller still sees the failure.
     */
    fun createReading(sensor: SensorEntity?, lifeCount: Int, timestampUTC: Date, timeZone: String,
                      currentGlucose: Double, uncappedGlucose: Double, historicGlucose: Double,
                      trendFlag: Int, trend: Trend, trendRate: Double,
                      dqFlag: Int, historicDqFlag: Int, historicFlag: Int,
                      sensorCondition: ReadingStatus, sensorFlag1: Int, sensorFlag2: Int,
                      sensorFlag3: Int, sensorFlag4: Int,
                      glycemicAlarmStatus: GlycemicAlarmStatus, alarmValue: Double, alarmFlag: Int,
                      rawData: String, rawDataFlag: Int,
                      isCloudRequired: Boolean, isBackfilled: Boolean, crcFlag: Int, uncappedHistoric: Double,
                      expectedSeqNum: Int): GlucoseReadingEntity {
        try{
            // Two flags are derived from lifeCount. The warmup flag is lifeCount < warmupDuration,
            // using 0 when the sensor or its duration is null. The historic flag is lifeCount
            // divisible by 5. Example: lifeCount 12 with warmupDuration 60 gives warmup true and
            // historic false; lifeCount 60 gives warmup false and historic true.
            val rec = GlucoseReadingEntity(
                    SequenceManager.nextGlucoseReadingId.toLong(),
                    sensor,
                    lifeCount,
                    timestampUTC,
                    timeZone,
                    currentGlucose,
                    uncappedGlucose,
                    historicGlucose,
                    trendFlag,
                    trend.rawValue,
                    trendRate,
                    dqFlag,
                    historicDqFlag,
                    historicFlag,
                    sensorCondition.rawValue,
                    sensorFlag1,
                    sensorFlag2,
                    sensorFlag3,
                    sensorFlag4,
                    glycemicAlarmStatus.rawValue,
                    alarmValue,
                    alarmFlag,
                    rawData,
                    rawDataFlag,
                    lifeCount < (sensor?.warmupDuration ?: 0),
                    isCloudRequired,
                    isBackfilled,
                    lifeCount.rem(5) == 0,
                    crcFlag,
                    uncappedHistoric,
                    expectedSeqNum
            )
            insertOrUpdate(rec)
            return rec
        } catch (e: Exception) {
            Logger.error("GlucoseDataManager", "Error add ${e.message}")
            throw e
        }

    }

    /**
     * Finds the row by sensor serial and lifeCount, sets historicDqFlag and historicGlucose, and
     * writes it back; every other field of an existing row is kept. currentGlucose is stored as
     * the historic value, not as the current one.
     */
    @Synchronized // one reading's read and write-back at a time, as in updateViewedBlocking
    fun upsertReading(sensor: SensorEntity, lifeCount: Int, timestampUTC: Date, timestampLocal: Date, timeZone: String,
                      currentGlucose: Double, historicDqFlag: Int): GlucoseReadingEntity? {
        // When no row matches, a placeholder is created. currentGlucose goes into historicGlucose,
        // the current and uncapped values are 0, trend and alarm status are undetermined, the
        // status is INVALID and isBackfilled is true.
        try {
        return getReadingBySensorAndLifeCount(sensor.serialNumber, lifeCount)?.apply {
                historicDqFlag.also { this.historicDqFlag = it }
                this.historicGlucose = currentGlucose
               val realm = getDefaultRealm()
               // Same write-back as in updateHistoricGlucose: the key candidate step, then
               // insertOrUpdate or insert depending on hasAnnotation.
               realm.executeTransaction {
                   if(hasAnnotation(this)){
                       val glucoseReadingEntityClass =
                           GlucoseReadingEntity::class.java.getSimpleName()
                       val schema = it.schema.get(glucoseReadingEntityClass)
                       val primaryKeyName = schema?.primaryKey
                       var lastId =
                           if (primaryKeyName != null) it.where(GlucoseReadingEntity::class.java)
                               .max(
                                   primaryKeyName
                               )?.toLong() ?: 0L else 0L
                       lastId++
                       val schema2 =
                           it.schema.get(glucoseReadingEntityClass)
                       val primaryKeyName2 = schema2?.primaryKey
                       if (primaryKeyName2 != null) {
                           val id = this.javaClass.getDeclaredField(primaryKeyName2)
                           try {
                               val accessible = id.isAccessible
                               id.isAccessible = true
                               val exisitingKey: Any? = id.get(this)
                               if (exisitingKey == null) {
                                   id[this] = lastId
                               }
                               id.isAccessible = accessible
                           } catch (e: IllegalArgumentException) {
                               throw IllegalArgumentException(
                                   "Primary key field " + primaryKeyName2 + " must " +
                                           "be of type Long to set a primary key automatically"
                               )
                           }
                       }
                           it.insertOrUpdate(this)
                   } else {
                       it.insert(this)
                   }
               }
               realm.close()
        } ?: createReading(sensor, lifeCount, timestampUTC, timeZone, 0.0, 0.0,
                    currentGlucose, 0, Trend.NOT_DETERMINED, 0.0,
                    0, historicDqFlag, 0,
                    ReadingStatus.INVALID,0, 0, 0, 0,
                    GlycemicAlarmStatus.ALARM_NOT_DETERMINED, 0.0, 0,
                    "", 0,
                    false, true, 0, 0.0,
                    0)
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Copies every reading into memory in one call, so its cost grows with the table.
     */
    fun getAllReadings(): List<GlucoseReadingEntity> {
        return getDefaultRealm().use { realm ->
            val all = realm.where(GlucoseReadingEntity::class.java).findAll()
            realm.copyFromRealm(all)
        }
    }

    /**
     * Returns readings whose episodeStartFlag is neither 0 nor 8; the field is compared against
     * double literals.
     */
    fun getEpisodeStartReadings(): List<GlucoseReadingEntity> {
        return getDefaultRealm().use { realm ->
            realm.where(GlucoseReadingEntity::class.java).apply {
                notEqualTo("episodeStartFlag", 0.0)
                and()
                notEqualTo("episodeStartFlag", 8.0)
            }.findAll().let(realm::copyFromRealm)
        }
    }

    /**
     * The share of the sensor's readings with a nonzero rssi, as a whole percentage. With no serial
     * given, it uses the sensor of whatever reading getLatestReading returns. It gives -1 when
     * there is no such reading or that reading has no sensor.
     */
    fun getRssiValidRatio(deviceAid: String? = null): Int {
        var deviceAid = deviceAid
        if (deviceAid == null) {
            deviceAid = getLatestReading()?.sensor?.serialNumber ?: return -1
        }
        val readings: List<GlucoseReadingEntity> = getReadingsBySerialNumber(deviceAid).sortedBy(GlucoseReadingEntity::id)
        val usableReadings = readings.filter { it.rssi != 0 }
        // -1 is also returned for a sensor with no readings or with none that has a nonzero rssi;
        // the first check covers both cases, because an empty list has no usable rows.
        if (usableReadings.isEmpty() || readings.isEmpty()) return -1 // Avoid division by 0
        return (usableReadings.size.toDouble() / readings.size * 100).toInt()
    }

    /**
     * Every reading in the range with a nonzero lifeCount, with no limit, in Realm's result order.
     */
    fun getCurrentReadingsInRange(startTimestamp: Date, endTimestamp: Date): List<GlucoseReadingEntity> {
        return filterReadingsBetween(startTimestamp, endTimestamp, ReadingKind.CURRENT.readingFilter)
    }

    /**
     * Takes up to limit readings from startDate on, earliest timestamps first. It keeps those with
     * a nonzero lifeCount and re-sorts them by lifeCount.
     */
    fun getCurrentReadingsAfter(startDate: Date, limit: Int): List<GlucoseReadingEntity> {
        return queryReadingsFiltered(startDate, ">", Sort.ASCENDING, limit, ReadingKind.CURRENT.readingFilter)
    }

    /**
     * Takes the newest limit readings strictly before endDate, then filters them and re-sorts them
     * by lifeCount ascending.
     */
    fun getCurrentReadingsBefore(endDate: Date, limit: Int): List<GlucoseReadingEntity> {
        return queryReadingsFiltered(endDate, "<", Sort.DESCENDING, limit, ReadingKind.CURRENT.readingFilter)
    }

    /**
     * Counts rows without copying them, getting its realm from Realm.getDefaultInstance instead of
     * getDefaultRealm. Only readings marked viewed, with a nonzero currentGlucose and a timestamp
     * in the inclusive range, are counted.
     */
    fun countReadingsWithGlucose(startTimestamp: Date, endTimestamp: Date): Int {
        Realm.getDefaultInstance().use { realm ->
           return realm.where(GlucoseReadingEntity::class.java)
                    .between("timestampUTC", startTimestamp, endTimestamp)
                    .equalTo("viewed", true)
                    .notEqualTo("currentGlucose", 0.0)
                    .count().toInt()
        }
    }

    /**
     * Matches through the sensor link using the field path "sensor.serialNumber". Every update
     * path uses this lookup, and if several rows share serial and lifeCount, only the first one
     * found is returned.
     */
    fun getReadingBySensorAndLifeCount(serialNumber: String, lifeCount: Int): GlucoseReadingEntity? {
        return getDefaultRealm().use { realm ->
            realm.where(GlucoseReadingEntity::class.java).apply {
                equalTo(GlucoseReadingEntity::sensor.name + "." + SensorEntity::serialNumber.name, serialNumber)
                equalTo(GlucoseReadingEntity::lifeCount.name, lifeCount)
            }
                    .findFirst()?.let(realm::copyFromRealm)
        }
    }

    /**
     * All readings linked to the sensor with this serial, detached and in Realm's result order.
     */
    fun getReadingsBySerialNumber(serialNumber: String): List<GlucoseReadingEntity> {
        return getDefaultRealm().use { realm ->
            realm.where(GlucoseReadingEntity::class.java)
                    .equalTo(GlucoseReadingEntity::sensor.name + "." + SensorEntity::serialNumber.name, serialNumber)
                    .findAll()
                    .let(realm::copyFromRealm)
        }
    }

    /**
     * Delegates to queryReadingsBetween, so only historic rows with a nonzero historicGlucose come
     * back.
     */
    fun getReadingsBetween(startTimestamp: Date, endTimestamp: Date): List<GlucoseReadingEntity> {
        return queryReadingsBetween(startTimestamp, endTimestamp)
    }

    /**
     * Newest limit readings before endDate whose lifeCount is a multiple of 5, including 0,
     * re-sorted by lifeCount.
     */
    fun getHistoricalReadingsBefore(endDate: Date, limit: Int): List<GlucoseReadingEntity> {
        return queryReadingsFiltered(endDate, "<", Sort.DESCENDING, limit, ReadingKind.HISTORICAL.readingFilter)
    }

    /**
     * Sorts all readings by compositeKey in descending order and copies the first one, which has
     * the highest key; an empty table gives null.
     */
    fun getLatestReading(): GlucoseReadingEntity? {
        return getDefaultRealm().use { realm ->
            realm.where(GlucoseReadingEntity::class.java).findAll().sort("compositeKey", Sort.DESCENDING).firstOrNull()?.let(realm::copyFromRealm)
        }
    }

    /** The given sensor's reading with the highest life count, or null when it has none. */
    fun getLatestReading(sensor: SensorEntity): GlucoseReadingEntity? {
        return getDefaultRealm().use { realm ->
            realm.where(GlucoseReadingEntity::class.java).equalTo("sensor.serialNumber", sensor.serialNumber)
                .findAll().sort("lifeCount").lastOrNull()?.let(realm::copyFromRealm)
        }
    }

    /**
     * Picks one reading in three steps: a first pick by timestamp, a swap when that pick lies in
     * the future, and a per-sensor fallback. The result can be null.
     */
    fun getLatestCurrentGlucoseReading(sensor: SensorEntity): GlucoseReadingEntity? {
        // Step one takes the newest reading by timestampUTC across all sensors.
        var glucoseReadingEntity0 = getDefaultRealm().use { realm ->
            realm.where(GlucoseReadingEntity::class.java).findAll().sort(GlucoseReadingEntity::timestampUTC.name, Sort.DESCENDING).firstOrNull()?.let(realm::copyFromRealm)
        }
        glucoseReadingEntity0?.run reading0@{
            val currentTime = AppClock.getCurrentTime()
            Log.d(TAG, "getLatestCurrentGlucoseReading lc " + lifeCount +
                    "\nglucoseReadingEntity0.timestampUTC " + timestampUTC + " " +
                    timestampUTC.time + " appClock.getCurrentTime " +
                    currentTime + " appClock.currentTimeMillis " +
                    currentTime.time)
            // If that reading is stamped after AppClock's current time, it is swapped for the
            // newest reading before now that passes the CURRENT filter. The swap happens only when
            // that reading's currentGlucose is positive; otherwise the first pick stays.
            if (timestampUTC.time > currentTime.time) {
                val glucoseReadingEntity1 = getCurrentReadingsBefore(currentTime, 1).firstOrNull()
                glucoseReadingEntity1?.run {
                    if (currentGlucose > 0) {
                        Log.d(TAG, "getLatestCurrentGlucoseReading lc " + lifeCount +
                                " (glucoseReadingEntity1.currentGlucose > 0)")
                        glucoseReadingEntity0 = this
                    } else {
                        // this@reading0 logs the first pick's lifeCount, because the receiver at
                        // this point is the rejected candidate.
                        Log.d(TAG, "getLatestCurrentGlucoseReading lc " + this@reading0.lifeCount +
                                " (glucoseReadingEntity1.currentGlucose <= 0)")
                    }
                }
            } else {
                Log.d(TAG, "getLatestCurrentGlucoseReading lc " + lifeCount +
                        " (glucoseReadingEntity0.timestampUTC.time < AppClock.currentTimeMillis()) continue")
            }
        }
        // Final step: if the chosen reading is null or belongs to another sensor, it is replaced
        // by the given sensor's last reading in compositeKey order, which may itself be null.
        if (glucoseReadingEntity0?.sensor?.serialNumber != sensor.serialNumber) {
            glucoseReadingEntity0 = getDefaultRealm().use { realm ->
                realm.where(GlucoseReadingEntity::class.java)
                        .equalTo(GlucoseReadingEntity::sensor.name + "." + SensorEntity::serialNumber.name, sensor.serialNumber)
                        .findAll().sort("compositeKey", Sort.DESCENDING).firstOrNull()?.let(realm::copyFromRealm)
            }
            Log.d(TAG, "getLatestCurrentGlucoseReading lc " + glucoseReadingEntity0?.lifeCount)
        }
        return glucoseReadingEntity0
    }

    /**
     * Makes the same selection as getLatestCurrentGlucoseReading, step for step. It differs only
     * in the text of its log lines and in an extra log line when the first pick lies in the
     * future.
     */
    fun getLatestCurrentGlucoseReadingV2(sensor: SensorEntity): GlucoseReadingEntity? {
        var glucoseReadingEntity0 = getDefaultRealm().use { realm ->
            realm.where(GlucoseReadingEntity::class.java).findAll().sort(GlucoseReadingEntity::timestampUTC.name, Sort.DESCENDING).firstOrNull()?.let(realm::copyFromRealm)
        }


        glucoseReadingEntity0?.run reading0@{
            val currentTime = AppClock.getCurrentTime()
            Log.d(TAG, "getLatestCurrentGlucoseReading2 lc " + lifeCount +
                    "\nglucoseReadingEntity0.timestampUTC " + timestampUTC + " " +
                    timestampUTC.time + " appClock.getCurrentTime " +
                    currentTime + " appClock.currentTimeMillis " +
                    currentTime.time)
            if (timestampUTC.time > currentTime.time) {
            Log.d(TAG, "getLatestCurrentGlucoseReading2 lc " + lifeCount +
                    " (glucoseReadingEntity0.timestampUTC.time > AppClock.currentTimeMillis())")
            val glucoseReadingEntity1 = getCurrentReadingsBefore(currentTime, 1).firstOrNull()
            glucoseReadingEntity1?.run {
                if (currentGlucose > 0) {
                    Log.d(TAG, "getLatestCurrentGlucoseReading2 lc " + lifeCount +
                            " (glucoseReadingEntity1.currentGlucose > 0)")
                    glucoseReadingEntity0 = this
                } else {
                    Log.d(TAG, "getLatestCurrentGlucoseReading2 lc " + this@reading0.lifeCount +
                            " (glucoseReadingEntity1.currentGlucose <= 0)")
                }
            }
            } else {
                Log.d(TAG, "getLatestCurrentGlucoseReading2 lc " + lifeCount +
                        " (glucoseReadingEntity0.timestampUTC.time < AppClock.currentTimeMillis()) continue")
            }
        }

        if (glucoseReadingEntity0?.sensor?.serialNumber != sensor.serialNumber) {
            glucoseReadingEntity0 = getDefaultRealm().use { realm ->
                realm.where(GlucoseReadingEntity::class.java)
                    .equalTo(GlucoseReadingEntity::sensor.name + "." + SensorEntity::serialNumber.name, sensor.serialNumber)
                    .findAll().sort("compositeKey", Sort.DESCENDING).firstOrNull()?.let(realm::copyFromRealm)
            }
            Log.d(TAG, "getLatestCurrentGlucoseReading2 lc " + glucoseReadingEntity0?.lifeCount)
        }
        return glucoseReadingEntity0
    }


    /**
     * Exact match on compositeKey; returns null when no row has that key.
     */
    fun getReadingByCompositeKey(compositeKey: Long): GlucoseReadingEntity? {
        return getDefaultRealm().use { realm ->
            realm.where(GlucoseReadingEntity::class.java)
                    .equalTo(GlucoseReadingEntity::compositeKey.name, compositeKey)
                    .findFirst()?.let(realm::copyFromRealm)
        }
    }

    /**
     * Returns every reading whose compositeKey is in the array; the order follows Realm's results,
     * not the array.
     */
    fun getReadingsByCompositeKeys(recordNumbers: Array<Long>): List<GlucoseReadingEntity> {
        return getDefaultRealm().use { realm ->
            realm.where(GlucoseReadingEntity::class.java)
                    .`in`("compositeKey", recordNumbers)
                    .findAll()
                    .let(realm::copyFromRealm)
        }
    }

    /**
     * Marks an existing reading as viewed and does nothing when no row matches. The work is
     * launched on the IO dispatcher and the calling thread then waits in runBlocking on join, so
     * the call returns only after the write and the realm close have finished. The writers of a
     * stored reading take turns, so a reading read before this write and written back after it
     * (the sensor's historic batch) does not undo the viewed mark.
     */
    @Synchronized
    fun updateViewedBlocking(sensorSerialNumber: String, lifeCount: Int) {
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.IO) {
                getReadingBySensorAndLifeCount(sensorSerialNumber, lifeCount)?.apply {
                    viewed = true
                    val realm = getDefaultRealm()
                    // Same write-back as in updateHistoricGlucose, run on the IO thread.
                    realm.executeTransaction {
                        if(hasAnnotation(this)){
                            val glucoseReadingEntityClass =
                                GlucoseReadingEntity::class.java.getSimpleName()
                            val schema = it.schema.get(glucoseReadingEntityClass)
                            val primaryKeyName = schema?.primaryKey
                            var lastId =
                                if (primaryKeyName != null) it.where(GlucoseReadingEntity::class.java)
                                    .max(
                                        primaryKeyName
                                    )?.toLong() ?: 0L else 0L
                            lastId++
                            val schema2 =
                                it.schema.get(glucoseReadingEntityClass)
                            val primaryKeyName2 = schema2?.primaryKey
                            if (primaryKeyName2 != null) {
                                val id = this.javaClass.getDeclaredField(primaryKeyName2)
                                try {
                                    val accessible = id.isAccessible
                                    id.isAccessible = true
                                    val exisitingKey: Any? = id.get(this)
                                    if (exisitingKey == null) {
                                        id[this] = lastId
                                    }
                                    id.isAccessible = accessible
                                } catch (e: IllegalArgumentException) {
                                    throw IllegalArgumentException(
                                        "Primary key field " + primaryKeyName2 + " must " +
                                                "be of type Long to set a primary key automatically"
                                    )
                                }
                            }
                                it.insertOrUpdate(this)
                        } else {
                            it.insert(this)
                        }
                    }
                    realm.close()
                }
            }
        }.run {
            // join only waits for the job; it does not rethrow an exception raised inside the
            // launched block.
            runBlocking { this@run.join() }
        }
    }

    /**
     * Backfills two rows for one packet. The reading at lifeCount gets uncappedGlucose, dqFlag and
     * rawData. When historicSequenceNumber is positive, the reading at that lifeCount gets
     * uncappedHistoric and historicDqFlag. Each row is updated in place if it exists, or else
     * created as a backfilled INVALID placeholder. The return value is the historic row when that
     * step runs, otherwise the first row.
     */
    @Synchronized // one reading's read and write-back at a time, as in updateViewedBlocking
    fun backfillReading(sensor: SensorEntity, readingTime: Date, timeZone: String, lifeCount: Int,
                        uncappedGlucose: Double, dqFlag: Int, historicSequenceNumber: Int,
                        uncappedHistoric: Double, historicDqFlag: Int,
                        rawData: String): GlucoseReadingEntity? {
        // Create/Update current glucose record
        var record: GlucoseReadingEntity? = getReadingBySensorAndLifeCount(sensor.serialNumber, lifeCount)?.apply {
            this.uncappedGlucose = uncappedGlucose
            this.dqFlag = dqFlag
            this.rawData = rawData
            Log.d(TAG, "ClinicalBackfillHistoric: U LC: "+historicSequenceNumber
                    + " " + " historicDQ: " + historicDqFlag
                    + " H historicLifecount: " + historicSequenceNumber)
            val realm = getDefaultRealm()
            /**
             * Same write-back as in updateHistoricGlucose for the current row.
             */
            realm.executeTransaction {
                if(hasAnnotation(this)){
                    val glucoseReadingEntityClass =
                        GlucoseReadingEntity::class.java.getSimpleName()
                    val schema = it.schema.get(glucoseReadingEntityClass)
                    val primaryKeyName = schema?.primaryKey
                    var lastId =
                        if (primaryKeyName != null) it.where(GlucoseReadingEntity::class.java)
                            .max(
                                primaryKeyName
                            )?.toLong() ?: 0L else 0L
                    lastId++
                    val schema2 =
                        it.schema.get(glucoseReadingEntityClass)
                    val primaryKeyName2 = schema2?.primaryKey
                    if (primaryKeyName2 != null) {
                        val id = this.javaClass.getDeclaredField(primaryKeyName2)
                        try {
                            val accessible = id.isAccessible
                            id.isAccessible = true
                            val exisitingKey: Any? = id.get(this)
                            if (exisitingKey == null) {
                                id[this] = lastId
                            }
                            id.isAccessible = accessible
                        } catch (e: IllegalArgumentException) {
                            throw IllegalArgumentException(
                                "Primary key field " + primaryKeyName2 + " must " +
                                        "be of type Long to set a primary key automatically"
                            )
                        }
                    }
                        it.insertOrUpdate(this)
                } else {
                    it.insert(this)
                }
            }
            realm.close()
        } ?: run {
            Log.d(TAG, "ClinicalBackfillHistoric: C Lifecount: " + lifeCount
                    + " DQ: " + dqFlag
                    + " uncappedGlucose: " + uncappedGlucose
                    + " H historicLifecount: " + historicSequenceNumber)
            // A created current row carries uncappedGlucose, dqFlag and rawData, with 0 for
            // currentGlucose, historicGlucose and historicDqFlag.
            createReading(sensor, lifeCount, readingTime, timeZone, 0.0, uncappedGlucose,
                0.0, 0, Trend.NOT_DETERMINED, 0.0,
                dqFlag, 0, 0, ReadingStatus.INVALID, 0,
                0, 0, 0,
                GlycemicAlarmStatus.ALARM_NOT_DETERMINED, 0.0, 0,
                rawData, 0,
                false, true, 0, 0.0,
                0)
        }
        // Create/Update historic glucose record
        if(historicSequenceNumber>0){
            // Overwrites record, so once this step runs the first row is no longer what is
            // returned; both branches here yield a non-null entity.
            record = getReadingBySensorAndLifeCount(sensor.serialNumber, historicSequenceNumber)?.apply {
                this.uncappedHistoric = uncappedHistoric
                this.historicDqFlag = historicDqFlag
                Log.d(TAG, "ClinicalBackfillHistoric: U LC: "+historicSequenceNumber
                        + " " + " historicDQ: " + historicDqFlag
                        + " uncappedHistoric: " + uncappedHistoric)
                val realm = getDefaultRealm()
                // Same write-back as in updateHistoricGlucose for the historic row.
                realm.executeTransaction {
                    if(hasAnnotation(this)){
                        val glucoseReadingEntityClass =
                            GlucoseReadingEntity::class.java.getSimpleName()
                        val schema = it.schema.get(glucoseReadingEntityClass)
                        val primaryKeyName = schema?.primaryKey
                        var lastId =
                            if (primaryKeyName != null) it.where(GlucoseReadingEntity::class.java)
                                .max(
                                    primaryKeyName
                                )?.toLong() ?: 0L else 0L
                        lastId++
                        val schema2 =
                            it.schema.get(glucoseReadingEntityClass)
                        val primaryKeyName2 = schema2?.primaryKey
                        if (primaryKeyName2 != null) {
                            val id = this.javaClass.getDeclaredField(primaryKeyName2)
                            try {
                                val accessible = id.isAccessible
                                id.isAccessible = true
                                val exisitingKey: Any? = id.get(this)
                                if (exisitingKey == null) {
                                    id[this] = lastId
                                }
                                id.isAccessible = accessible
                            } catch (e: IllegalArgumentException) {
                                throw IllegalArgumentException(
                                    "Primary key field " + primaryKeyName2 + " must " +
                                            "be of type Long to set a primary key automatically"
                                )
                            }
                        }
                            it.insertOrUpdate(this)
                    } else {
                        it.insert(this)
                    }
                }
                realm.close()
            } ?: run {
                Log.d(TAG, "ClinicalBackfillHistoric: C LC: "+historicSequenceNumber
                        + " DQ: " + dqFlag
                        + " historicDQ: " + historicDqFlag
                        + " uncappedHistoric: " + uncappedHistoric)
                // The historic row's time comes from the packet's own time: readingTime shifted
                // back by the lifeCount gap. Example: lifeCount 100 and historicSequenceNumber 95
                // give DateUtil.offsetBy(readingTime, -5). The created row also stores this
                // packet's rawData.
                createReading(sensor, historicSequenceNumber,
                        DateUtil.offsetBy(readingTime, -((lifeCount - historicSequenceNumber))), timeZone,
                        0.0, 0.0,
                        0.0, 0, Trend.NOT_DETERMINED, 0.0,
                        0, historicDqFlag, 0,
                        ReadingStatus.INVALID, 0, 0, 0, 0,
                        GlycemicAlarmStatus.ALARM_NOT_DETERMINED, 0.0, 0,
                        rawData, 0,
                        false, true, 0, uncappedHistoric,
                        0)
            }
        }
        return record
    }
}
