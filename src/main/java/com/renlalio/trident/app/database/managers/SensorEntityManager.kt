/*
 * Creates, looks up and updates stored sensor records in a Realm database, and answers warm-up and
 * end-of-life questions about the current sensor. Every read opens the default realm inside use,
 * copies matches out with copyFromRealm and lets the realm close, so callers always get detached
 * objects. Each update follows the same order: find the row by serial number, copy it, change
 * fields on the copy, then write it back in a second realm's transaction and close that realm.
 * Which sensor counts as current comes from SensorEventManager's first event. Live warm-up and
 * ended checks read the sensor life state held by the app core instead of the stored status.
 */
package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.database.ext.executeTransaction
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.hasAnnotation
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.core.HexDump
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.startup.Bootstrapper
import io.realm.Sort
import app.glucose2.SensorLifeState
import java.util.Base64
import java.util.Date

object SensorEntityManager : BaseDatabaseManager() {

    fun createSensorEntity(
        deviceType: Int,
        serialNumber: String,
        sensorID: String,
        productType: Int,
        localization: Int,
        generation: Int,
        hwVersion: String,
        swVersion: String,
        fwVersion: String,
        activationDateUTC: Date,
        blePIN: String,
        warmupDuration: Int,
        wearDuration: Int,
        currentLifeCount: Int,
        lastHistoricLifCount: Int,
        status: Int,
        receiverID: Long,
        factoryData: String?,
        securityVersion: Int,
        lastEvent: Int
    ): SensorEntity {
        // Builds the entity and persists it in one step, then returns the same in-memory object
        // that was handed to insertOrUpdate. Any failure is logged under this object's class name
        // and rethrown unchanged, so callers still see the original exception.
        return try {
            // The first constructor argument is the current offset from TimeZoneUtil; the caller
            // does not supply it.
            val newEntity = SensorEntity(
                SequenceManager.nextSensorId,
                deviceType,
                serialNumber,
                sensorID,
                productType,
                localization,
                generation,
                hwVersion,
                swVersion,
                fwVersion,
                activationDateUTC,
                blePIN,
                warmupDuration,
                wearDuration,
                currentLifeCount,
                lastHistoricLifCount,
                status,
                receiverID,
                factoryData,
                securityVersion,
                lastEvent
            )
            newEntity.insertOrUpdate()
            newEntity
        } catch (e: Exception) {
            Logger.error(
                SensorEntityManager::class.java.simpleName,
                "ERROR: " + e.message
            )
            throw e
        }
    }

    /**
     * Creates and stores a new [SensorEntity] from the fields of an existing one
     *
     * @param sensorEntity [SensorEntity]
     */
    fun copySensor(sensorEntity: SensorEntity): SensorEntity {
        return try {
            // The stored sensorUID is passed as the sensorID argument. The new record is written
            // through the same path as a fresh sensor, including a newly read time zone offset.
            createSensorEntity(
                sensorEntity.deviceType,
                sensorEntity.serialNumber,
                sensorEntity.sensorUID,
                sensorEntity.productType,
                sensorEntity.localization,
                sensorEntity.generation,
                sensorEntity.hwVersion,
                sensorEntity.swVersion,
                sensorEntity.fwVersion,
                sensorEntity.activationDateUTC,
                sensorEntity.blePIN,
                sensorEntity.warmupDuration,
                sensorEntity.wearDuration,
                sensorEntity.currentLifeCount,
                sensorEntity.lastHistoricLifCount,
                sensorEntity.status,
                sensorEntity.receiverID,
                sensorEntity.factoryData,
                sensorEntity.securityVersion,
                sensorEntity.lastEvent
            )
        } catch (e: Exception) {
            Logger.error(SensorEntityManager::class.java.simpleName, "ERROR: " + e.message)
            throw e
        }
    }

    fun getSensorFromLastEvent(): SensorEntity? {
        // Only event codes 1 through 4 select a sensor. A missing event gives a null code, which
        // the range check treats as outside, so the method returns null. A found event whose
        // sensor or serial number is null also returns null.
        val sensorEvent = SensorEventManager.findFirst()
        if (sensorEvent?.eventCode in 1..4){
            sensorEvent?.sensor?.let { sensor ->
                sensor.serialNumber?.let {
                    // Re-reads the sensor by serial number rather than using the event's own
                    // reference, so the caller gets a detached copy taken from the realm.
                    return getSensorBySerialNumber(it)
                }
            }
        }

        return null
    }

    /**
     * Returns at most limit sensors whose status equals the EXPIRED raw value.
     */
    fun getExpiredSensors(limit: Long): List<SensorEntity>{
       val realm = getDefaultRealm()
        realm.use {
            return it.copyFromRealm(
                it.where(SensorEntity::class.java)
                    .equalTo("status", SensorLifeState.EXPIRED.rawValue)
                    .limit(limit)
                    .findAll()
                    .sort("id", Sort.DESCENDING)
            )
        }
    }

    /**
     * Gets a sensor by serial number
     * @param serialNumber sensor serial number
     */
    fun getSensorBySerialNumber(serialNumber: String): SensorEntity? {
        val realm = getDefaultRealm()
        realm.use {
            // Takes the first row that matches. A missing serial number gives null, and nothing is
            // thrown.
            return it.where(SensorEntity::class.java)
                .equalTo("serialNumber", serialNumber)
                .findFirst()
                ?.let { sensor ->
                    it.copyFromRealm(sensor)
                }
        }
    }

    /**
     * The app core names a sensor by its serial number, so these look it up as
     * getSensorBySerialNumber does.
     */
    fun getSensorById(sensorId: String): SensorEntity? = getSensorBySerialNumber(sensorId)

    fun findBySensorId(sensorId: String): SensorEntity? = getSensorBySerialNumber(sensorId)

    /**
     * The sensor in use: the one the latest sensor event names (see getSensorFromLastEvent), unless
     * DatabaseListener's terminateOldSensor has stored it as ended (expired or insertion failed).
     */
    fun getActiveSensor(): SensorEntity? = getSensorFromLastEvent()
        ?.takeIf { it.status != SensorLifeState.EXPIRED.rawValue && it.status != SensorLifeState.INSERTION_FAILED.rawValue }

    /** The most recently added sensor, or null when none is stored. */
    fun getLatestSensor(): SensorEntity? = findLatest(1).firstOrNull()

    /**
     * Returns at most limit sensors, the most recently added (highest id) first.
     */
    fun findLatest(limit: Long): List<SensorEntity> {
        val realm = getDefaultRealm()
        realm.use {
            return it.copyFromRealm(
                it.where(SensorEntity::class.java)
                    .findAll()
                    .sort("id", Sort.DESCENDING)
            ).take(limit.toInt())
        }
    }

    fun getAllSensors(): List<SensorEntity> {
        val realm = getDefaultRealm()
        realm.use {
            val rm = it.where(SensorEntity::class.java)
                .findAll()
            // The copied list is sorted ascending by id in memory, so the result order does not
            // depend on the order in which Realm returns rows.
            return it.copyFromRealm(rm).sortedWith(SensorIdComparator)
        }
    }

    fun isSensorWarmingUp(): Boolean {
        // With no current sensor, the answer is false.
        val sensor = getSensorFromLastEvent()?: return false
        return if (isVirtualSensor(sensor)) {
            val currentTime = AppClock.currentTime
            "VirtualSensor.isSensorWarmupInDB currentTime $currentTime ${currentTime.time} "
            "VirtualSensor.isSensorWarmupInDB activationDateUTC " +
                "${sensor.activationDateUTC} " +
                "${sensor.activationDateUTC.time} " +
                "warmupDuration ${sensor.warmupDuration}"
            // warmupDuration is in minutes and is converted to milliseconds. For example, an
            // activation time of 1,000,000 ms and a warmupDuration of 60 give an end time of
            // 1,000,000 + 3,600,000 = 4,600,000 ms.
            val warmupEndsTime = sensor.activationDateUTC.time + (sensor.warmupDuration * 60 * 1000)
            // The check is strict, so at exactly the end time the sensor is no longer warming up.
            val isInWarmup =
                currentTime.time < warmupEndsTime
            "VirtualSensor.isSensorWarmupInDB = $isInWarmup"
            isInWarmup
        } else {
            // Non-virtual sensors ignore stored times and use the live life state. A null state
            // makes the result false.
            val sensorState: SensorState? = Bootstrapper.appCore.getSensorStateManger().getSensorState()
            sensorState?.sensorLifeState == SensorLifeState.WARMUP
        }
    }

    // Device type 4 marks a virtual sensor
    fun isVirtualSensorActive(): Boolean {
        // False when there is no current sensor, because the null deviceType never equals 4.
        return getSensorFromLastEvent()?.deviceType == 4
    }

    fun isVirtualSensor(sensor: SensorEntity?): Boolean {
        // A null sensor gives false.
        return sensor?.deviceType == 4
    }

    /**
     * Updates a stored sensor's pin, status and activation date
     */
    fun updatePinAndActivation(
        serialNumber: String,
        PIN: ByteArray,
        activationDateUTC: Date,
        status: Int
    ): SensorEntity? {
        val realm = getDefaultRealm()
        // The read realm is closed by use before any change, so only the detached copy is changed.
        // No match returns null, and nothing is written.
        val nonMangedEntity = realm.use {
            it.where(SensorEntity::class.java).equalTo("serialNumber", serialNumber)
                .findFirst()
                ?.let { managedEntity -> it.copyFromRealm(managedEntity) }
        } ?: return null
        // The raw PIN bytes are stored as standard Base64 text. For example, bytes 1, 2 and 3
        // become "AQID".
        val b64EncodedPIN =
            Base64.getEncoder().encodeToString(PIN)
        nonMangedEntity.blePIN = b64EncodedPIN
        nonMangedEntity.status = status
        nonMangedEntity.activationDateUTC = activationDateUTC

        // The write uses a separate realm instance, which is closed after the transaction returns.
        val transactionRealm = getDefaultRealm()
        // When hasAnnotation() is true, the primary key is set by reflection before
        // copyToRealmOrUpdate. Otherwise the copy goes through insertOrUpdate. The same block
        // appears in every update method below.
        executeTransaction(transactionRealm) { t ->
            if (nonMangedEntity.hasAnnotation()) {
                // Assign the next free primary key when the entity has none yet
                val maxFieldName = t.schema.get(SensorEntity::class.java.simpleName)?.primaryKey
                val currentIdNum: Long = if (maxFieldName != null) {
                    // Reads the highest stored primary key value. An empty table gives null, which
                    // counts as 0.
                    t.where(SensorEntity::class.java).max(maxFieldName)?.toLong() ?: 0L
                } else {
                    0L
                }
                // For example, a highest stored key of 7 gives 8. An empty table gives 1.
                val nextIdNum = currentIdNum + 1L
                val pkFieldName = t.schema.get(SensorEntity::class.java.simpleName)?.primaryKey
                if (pkFieldName != null) {
                    val pkField = nonMangedEntity.javaClass.getDeclaredField(pkFieldName)
                    try {
                        val isAccessible: Boolean = pkField.isAccessible
                        pkField.isAccessible = true
                        // A copy read from the database already holds its key, so this branch
                        // leaves the key unchanged and the write updates the existing row. Only a
                        // null key receives nextIdNum.
                        if (pkField.get(nonMangedEntity) == null) {
                            pkField.set(nonMangedEntity, nextIdNum)
                        }
                        // Restores the field's earlier accessibility after the read and possible
                        // write.
                        pkField.isAccessible = isAccessible
                    } catch (e: IllegalArgumentException) {
                        // A key field whose type cannot take a Long makes set throw. That
                        // exception is replaced with one that names the field.
                        throw IllegalArgumentException(
                            "Primary key field " + pkFieldName + " must be of type Long to set a primary key automatically"
                        )
                    }
                }
                t.copyToRealmOrUpdate(nonMangedEntity)
            } else {
                t.insertOrUpdate(nonMangedEntity)
            }
        }
        transactionRealm.close()
        // Returns the detached copy with the new values, not a managed object, so it stays usable
        // after both realms are closed.
        return nonMangedEntity
    }

    /**
     * Updates a stored sensor's factory data
     */
    fun updateFactoryData(serialNumber: String, data: ByteArray): SensorEntity? {
        val realm = getDefaultRealm()
        // A missing serial number returns null before the data is encoded or anything is written.
        val nonMangedEntity = realm.use {
            it.where(SensorEntity::class.java).equalTo("serialNumber", serialNumber)
                .findFirst()
                ?.let { managedEntity -> it.copyFromRealm(managedEntity) }
        } ?: return null
        // The bytes are stored as the hex string that HexDump produces, replacing any earlier
        // factory data.
        nonMangedEntity.factoryData =
            HexDump.getHexString(data)
        val transactionRealm = getDefaultRealm()
        executeTransaction(transactionRealm) { t ->
            if (nonMangedEntity.hasAnnotation()) {
                // Assign the next free primary key when the entity has none yet
                val maxFieldName = t.schema.get(SensorEntity::class.java.simpleName)?.primaryKey
                val currentIdNum: Long = if (maxFieldName != null) {
                    t.where(SensorEntity::class.java).max(maxFieldName)?.toLong() ?: 0L
                } else {
                    0L
                }
                val nextIdNum = currentIdNum + 1L
                val pkFieldName = t.schema.get(SensorEntity::class.java.simpleName)?.primaryKey
                if (pkFieldName != null) {
                    val pkField = nonMangedEntity.javaClass.getDeclaredField(pkFieldName)
                    try {
                        val isAccessible: Boolean = pkField.isAccessible
                        pkField.isAccessible = true
                        if (pkField.get(nonMangedEntity) == null) {
                            pkField.set(nonMangedEntity, nextIdNum)
                        }
                        pkField.isAccessible = isAccessible
                    } catch (e: IllegalArgumentException) {
                        throw IllegalArgumentException(
                            "Primary key field " + pkFieldName + " must be of type Long to set a primary key automatically"
                        )
                    }
                }
                t.copyToRealmOrUpdate(nonMangedEntity)
            } else {
                t.insertOrUpdate(nonMangedEntity)
            }
        }
        transactionRealm.close()
        return nonMangedEntity
    }

    /**
     * Updates sensor last event
     * @return sensor if update was successful
     */
    fun updateLastEvent(serialNumber: String, lastEvent: Int): SensorEntity? {
        val realm = getDefaultRealm()
        val nonMangedEntity = realm.use {
            it.where(SensorEntity::class.java).equalTo("serialNumber", serialNumber)
                .findFirst()
                ?.let { managedEntity -> it.copyFromRealm(managedEntity) }
        } ?: return null
        // Only lastEvent changes. Every other field is written back as it was read.
        nonMangedEntity.lastEvent = lastEvent
        val transactionRealm = getDefaultRealm()
        executeTransaction(transactionRealm) { t ->
            if (nonMangedEntity.hasAnnotation()) {
                // Assign the next free primary key when the entity has none yet
                val maxFieldName = t.schema.get(SensorEntity::class.java.simpleName)?.primaryKey
                val currentIdNum: Long = if (maxFieldName != null) {
                    t.where(SensorEntity::class.java).max(maxFieldName)?.toLong() ?: 0L
                } else {
                    0L
                }
                val nextIdNum = currentIdNum + 1L
                val pkFieldName = t.schema.get(SensorEntity::class.java.simpleName)?.primaryKey
                if (pkFieldName != null) {
                    val pkField = nonMangedEntity.javaClass.getDeclaredField(pkFieldName)
                    try {
                        val isAccessible: Boolean = pkField.isAccessible
                        pkField.isAccessible = true
                        if (pkField.get(nonMangedEntity) == null) {
                            pkField.set(nonMangedEntity, nextIdNum)
                        }
                        pkField.isAccessible = isAccessible
                    } catch (e: IllegalArgumentException) {
                        throw IllegalArgumentException(
                            "Primary key field " + pkFieldName + " must be of type Long to set a primary key automatically"
                        )
                    }
                }
                t.copyToRealmOrUpdate(nonMangedEntity)
            } else {
                t.insertOrUpdate(nonMangedEntity)
            }
        }
        transactionRealm.close()
        return nonMangedEntity
    }

    /**
     * Updates sensor status/lifecount
     * @return sensor if update was successful
     */
    fun updateStatusAndLifeCount(
        serialNumber: String,
        status: SensorLifeState,
        lifeCount: Int
    ): SensorEntity? {
        val realm = getDefaultRealm()
        val nonMangedEntity = realm.use {
            it.where(SensorEntity::class.java).equalTo("serialNumber", serialNumber)
                .findFirst()
                ?.let { managedEntity -> it.copyFromRealm(managedEntity) }
        } ?: return null
        // The enum is stored by its rawValue, the same integer form that getExpiredSensors filters
        // on.
        nonMangedEntity.status = status.rawValue

        // The status and life count are set together and saved in one transaction, so the stored
        // row never holds only one of the two changes.
        nonMangedEntity.currentLifeCount = lifeCount

        val transactionRealm = getDefaultRealm()
        executeTransaction(transactionRealm) { t ->
            if (nonMangedEntity.hasAnnotation()) {
                // Assign the next free primary key when the entity has none yet
                val maxFieldName = t.schema.get(SensorEntity::class.java.simpleName)?.primaryKey
                val currentIdNum: Long = if (maxFieldName != null) {
                    t.where(SensorEntity::class.java).max(maxFieldName)?.toLong() ?: 0L
                } else {
                    0L
                }
                val nextIdNum = currentIdNum + 1L
                val pkFieldName = t.schema.get(SensorEntity::class.java.simpleName)?.primaryKey
                if (pkFieldName != null) {
                    val pkField = nonMangedEntity.javaClass.getDeclaredField(pkFieldName)
                    try {
                        val isAccessible: Boolean = pkField.isAccessible
                        pkField.isAccessible = true
                        if (pkField.get(nonMangedEntity) == null) {
                            pkField.set(nonMangedEntity, nextIdNum)
                        }
                        pkField.isAccessible = isAccessible
                    } catch (e: IllegalArgumentException) {
                        throw IllegalArgumentException(
                            "Primary key field " + pkFieldName + " must be of type Long to set a primary key automatically"
                        )
                    }
                }
                t.copyToRealmOrUpdate(nonMangedEntity)
            } else {
                t.insertOrUpdate(nonMangedEntity)
            }
        }
        transactionRealm.close()
        return nonMangedEntity
    }

    fun isSensorEnded(): Boolean {
        // Uses the live state from the app core, not the stored status column.
        val sensorState = AppCore.getSensorState()
        // A null state, or any state other than the three listed, counts as not ended.
        return when (sensorState?.sensorLifeState) {
            SensorLifeState.EXPIRED,
            SensorLifeState.ENDED,
            SensorLifeState.MISSING,
            -> true

            else -> {
                false
            }
        }
    }

    /**
     * Orders sensors by ascending id for getAllSensors.
     */
    private object SensorIdComparator : Comparator<SensorEntity> {
        override fun compare(a: SensorEntity, b: SensorEntity): Int =
            compareValues(a.id, b.id)
    }

    /**
     * Holds the raw values of the ENDED and EXPIRED states.
     */
    private val endedStates = intArrayOf(
        SensorLifeState.ENDED.rawValue,
        SensorLifeState.EXPIRED.rawValue
    )
}
