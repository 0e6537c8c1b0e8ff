/*
 * Hands out increasing integer ids for several entity kinds from counters kept in a single
 * SequenceEntity row. Each getter, such as nextSensorEventId, calls nextId. nextId reads the row
 * inside a write transaction, returns the stored counter and writes back the counter plus one, so
 * two reads of the same getter give different values. The row is created with primary key 1 the
 * first time any counter is needed. setNextId is reached through setNextAlarmConfigId and
 * setNextNoteId. It overwrites one counter with a chosen value by reading a detached copy of the
 * row and writing the whole row back.
 */
package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.database.ext.transaction
import com.renlalio.trident.app.entities.SequenceEntity

object SequenceManager: BaseDatabaseManager() {
    /**
     * Selects which SequenceEntity counter nextId and setNextId read and write; each constant maps
     * to exactly one field in both when blocks.
     */
    enum class SequenceId(private val rawValue: Int) {
        SENSOR_ENTITY_ID(0),
        GLUCOSE_READING_ENTITY_ID(2),
        SENSOR_EVENT_ENTITY_ID(3),
        NOTE_ENTITY_ID(4),
        NOTE_ELEMENT_ENTITY_ID(5),
        APP_CONFIG_ENTITY_ID(6),
        APP_EVENT_ENTITY_ID(7),
        ALARM_CONFIG_ENTITY_ID(8),
        REMINDER_ENTITY_ID(9),
        UPLOAD_QUEUE_ENTITY_ID(10),
        ALARM_DETAIL_ENTITY_ID(11)
    }

    /**
     * Reads the stored sequence value and increments it inside a transaction
     */
    private fun nextId(sequenceId: SequenceId): Int {

        var nextId = 0

        transaction { realm ->
            var sequenceEntity = realm.where(SequenceEntity::class.java).findFirst()

            // On first use no row exists, so one is created with primary key 1, and its counters
            // start at whatever defaults SequenceEntity gives its fields.
            if (sequenceEntity == null) {
                sequenceEntity = realm.createObject(SequenceEntity::class.java, 1)
            }

            // The value is read and incremented inside the same transaction block. Example: if
            // nextSensorEventId is stored as 5, this returns 5 and leaves 6 for the next call.
            when (sequenceId) {
                SequenceId.SENSOR_ENTITY_ID -> {
                    nextId = sequenceEntity.nextSensorId
                    sequenceEntity.nextSensorId = nextId + 1
                }

                SequenceId.GLUCOSE_READING_ENTITY_ID -> {
                    nextId = sequenceEntity.nextGlucoseReadingId
                    sequenceEntity.nextGlucoseReadingId = nextId + 1
                }

                SequenceId.SENSOR_EVENT_ENTITY_ID -> {
                    nextId = sequenceEntity.nextSensorEventId
                    sequenceEntity.nextSensorEventId = nextId + 1
                }
                SequenceId.NOTE_ENTITY_ID -> {
                    nextId = sequenceEntity.nextNoteId
                    sequenceEntity.nextNoteId = nextId + 1
                }
                SequenceId.NOTE_ELEMENT_ENTITY_ID -> {
                    nextId = sequenceEntity.nextNoteElementId
                    sequenceEntity.nextNoteElementId = nextId + 1
                }
                SequenceId.APP_CONFIG_ENTITY_ID -> {
                    nextId = sequenceEntity.nextAppConfigId
                    sequenceEntity.nextAppConfigId = nextId + 1
                }
                SequenceId.APP_EVENT_ENTITY_ID -> {
                    nextId = sequenceEntity.nextAppEventId
                    sequenceEntity.nextAppEventId = nextId + 1
                }
                SequenceId.ALARM_CONFIG_ENTITY_ID -> {
                    nextId = sequenceEntity.nextAlarmConfigId
                    sequenceEntity.nextAlarmConfigId = nextId + 1
                }

                SequenceId.REMINDER_ENTITY_ID -> {
                    nextId = sequenceEntity.nextReminderId
                    sequenceEntity.nextReminderId = nextId + 1
                }
                SequenceId.UPLOAD_QUEUE_ENTITY_ID -> {
                    nextId = sequenceEntity.nextUploadQueueId
                    sequenceEntity.nextUploadQueueId = nextId + 1
                }
                SequenceId.ALARM_DETAIL_ENTITY_ID -> {
                    nextId = sequenceEntity.nextAlarmDetailId
                    sequenceEntity.nextAlarmDetailId = nextId + 1
                }
            }
        }
        return nextId
    }

    /**
     * Overwrites one counter so the next getter returns exactly nextId. The other counters are
     * written back with the values read here, in the same write transaction, so no other counter
     * moves in between.
     */
    private fun setNextId(nextId: Int, sequenceId: SequenceId) = transaction {
        var sequenceEntity: SequenceEntity?
        getDefaultRealm().use {
            realm ->

            val results = realm.where(SequenceEntity::class.java).findAll().sort("id")
            sequenceEntity = results.firstOrNull()?.let {
                realm.copyFromRealm(
                    it
                )
            }
        }

        // With no stored row, a new SequenceEntity is built with id 1, the same key nextId
        // creates, so both methods address one row.
        if(sequenceEntity == null) {
            sequenceEntity = SequenceEntity(1)
        }

        when (sequenceId) {
            // The !! is needed because sequenceEntity is a var assigned inside the use lambda, so
            // the compiler cannot smart cast it; the check above makes it non-null here.
            SequenceId.SENSOR_ENTITY_ID -> sequenceEntity!!.nextSensorId = nextId

            SequenceId.GLUCOSE_READING_ENTITY_ID -> sequenceEntity!!.nextGlucoseReadingId = nextId

            SequenceId.SENSOR_EVENT_ENTITY_ID -> sequenceEntity!!.nextSensorEventId = nextId

            SequenceId.NOTE_ENTITY_ID -> sequenceEntity!!.nextNoteId = nextId

            SequenceId.NOTE_ELEMENT_ENTITY_ID -> sequenceEntity!!.nextNoteElementId = nextId

            SequenceId.APP_CONFIG_ENTITY_ID -> sequenceEntity!!.nextAppConfigId = nextId

            SequenceId.APP_EVENT_ENTITY_ID -> sequenceEntity!!.nextAppEventId = nextId

            SequenceId.ALARM_CONFIG_ENTITY_ID -> sequenceEntity!!.nextAlarmConfigId = nextId

            SequenceId.REMINDER_ENTITY_ID -> sequenceEntity!!.nextReminderId = nextId

            SequenceId.UPLOAD_QUEUE_ENTITY_ID -> sequenceEntity!!.nextUploadQueueId = nextId

            SequenceId.ALARM_DETAIL_ENTITY_ID -> sequenceEntity!!.nextAlarmDetailId = nextId
        }

        insertOrUpdate(sequenceEntity!!)
    }

    /**
     * Each read of these properties consumes one id, so reading one only to inspect it also
     * advances the stored counter.
     */
    val nextAlarmConfigId: Int
        get() = nextId(SequenceId.ALARM_CONFIG_ENTITY_ID)

    val nextAlarmDetailId: Int
        get() = nextId(SequenceId.ALARM_DETAIL_ENTITY_ID)

    val nextAppConfigId: Int
        get() = nextId(SequenceId.APP_CONFIG_ENTITY_ID)

    val nextAppEventId: Int
        get() = nextId(SequenceId.APP_EVENT_ENTITY_ID)

    val nextGlucoseReadingId: Int
        get() = nextId(SequenceId.GLUCOSE_READING_ENTITY_ID)

    val nextNoteElementId: Int
        get() = nextId(SequenceId.NOTE_ELEMENT_ENTITY_ID)

    val nextNoteId: Int
        get() = nextId(SequenceId.NOTE_ENTITY_ID)

    val nextReminderId: Int
        get() = nextId(SequenceId.REMINDER_ENTITY_ID)

    val nextSensorId: Int
        get() = nextId(SequenceId.SENSOR_ENTITY_ID)

    val nextSensorEventId: Int
        get() = nextId(SequenceId.SENSOR_EVENT_ENTITY_ID)

    val nextUploadQueueId: Int
        get() = nextId(SequenceId.UPLOAD_QUEUE_ENTITY_ID)

    /**
     * Only the alarm config and note counters can be set from outside. Setting a value lower than
     * ids already issued lets later getters return those ids again.
     */
    fun setNextAlarmConfigId(nextId: Int) {
        setNextId(nextId, SequenceId.ALARM_CONFIG_ENTITY_ID)
    }

    fun setNextNoteId(nextId: Int) {
        setNextId(nextId, SequenceId.NOTE_ENTITY_ID)
    }
}
