/*
 * Stores and reads sensor status events in the default Realm. createSensorEvent takes a fresh id
 * from SequenceManager before writing, so event ids grow with creation order. findFirst and
 * isSensorActivated depend on that order to find the latest event. Every read opens the default
 * Realm, copies the matching objects out with copyFromRealm and closes it, so callers get detached
 * objects that stay usable after the Realm is closed.
 */
package com.renlalio.trident.app.database.managers

import app.glucose.SensorStatus
import app.glucose2.TimeReference
import io.realm.Sort
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.entities.SensorEventEntity
import com.renlalio.trident.app.util.DateUtil
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object SensorEventManager: BaseDatabaseManager() {

    private val TAG = this.javaClass.name

    fun createSensorEvent(sensor: SensorEntity?, recordNumber: Int, timestampUTC: Date, eventCode: SensorStatus, value: Double): SensorEventEntity {
        // The status is stored as its enum ordinal, so reordering the SensorStatus constants would
        // change how events already stored are read back. Each call consumes one id from the
        // sensor event counter.
        val sensorEvent = SensorEventEntity(SequenceManager.nextSensorEventId, sensor, recordNumber, timestampUTC, eventCode.ordinal, value)

        insertOrUpdate(sensorEvent)

        return sensorEvent
    }

    fun findByRecordNumbers(recordNumbers: List<Int>): List<SensorEventEntity> {
        var recordNumbersResults: List<SensorEventEntity>
        // The results are copied before use closes the Realm, because managed objects would be
        // invalid afterwards.
        getDefaultRealm().use { realm ->
            val query = realm.where(SensorEventEntity::class.java)
            query.`in`("id", recordNumbers.toTypedArray())
            recordNumbersResults = realm.copyFromRealm(query.findAll())
        }
        return recordNumbersResults
    }

    fun findFirst(): SensorEventEntity? {
        var entity : SensorEventEntity? = null
        getDefaultRealm().use { realm ->
            val query = realm.where(SensorEventEntity::class.java)
            // Sorting by descending id makes "first" the latest event SequenceManager handed out.
            val results = query.findAll().sort("id", Sort.DESCENDING)

            // When the table is empty nothing is copied, and the method returns null.
            results.firstOrNull()?.let {
                entity = realm.copyFromRealm(it)
            }
        }
        return entity
    }

    fun findBetween(startDate: Date?, endDate: Date?): List<SensorEventEntity> {

        if (startDate != null) {
            // The offset passed is TimeZone.getDefault().dstSavings milliseconds, which is 0 in a
            // zone without daylight saving time.
            DateUtil.adjustDate(startDate, Calendar.MILLISECOND, TimeZone.getDefault().dstSavings)
        }

        if (endDate != null) {
            DateUtil.adjustDate(endDate, Calendar.MILLISECOND, TimeZone.getDefault().dstSavings)
        }

        var sensorEventResults: List<SensorEventEntity>
        // With neither bound given, every stored event is returned.
        if (startDate == null && endDate == null) {
            getDefaultRealm().use { realm ->
                sensorEventResults = realm.copyFromRealm(realm.where(SensorEventEntity::class.java).findAll())
            }
        } else {
            getDefaultRealm().use { realm ->
                val query = realm.where(SensorEventEntity::class.java)
                // Each bound that is given includes its end of the range.
                if (startDate != null) query.greaterThanOrEqualTo(TimeReference.UTC.fieldName, startDate)
                if (endDate != null) query.lessThanOrEqualTo(TimeReference.UTC.fieldName, endDate)

                sensorEventResults = realm.copyFromRealm(query.findAll())
            }
        }

        return sensorEventResults
    }

    fun isSensorActivated(serialNumber: String): Boolean {
        // An empty serial returns false without opening the Realm.
        if (serialNumber.isEmpty()) {
            return false
        }

        val firstSensorEvent = SensorEventManager.findFirst()
        val serial = firstSensorEvent?.sensor?.serialNumber
        // Only the latest event is checked. This is true only when that event belongs to this
        // serial and its code equals the ordinal of ACTIVATED.
        return if (serial == serialNumber) firstSensorEvent?.eventCode == (Enum<*>::ordinal)(SensorStatus.ACTIVATED) else false
    }
}
