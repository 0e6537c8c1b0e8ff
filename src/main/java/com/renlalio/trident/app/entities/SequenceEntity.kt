/*
 * The single row of next-id counters, one per entity type. Each counter holds the id the next
 * record of its type gets.
 */
package com.renlalio.trident.app.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SequenceEntity(
    @PrimaryKey
    var id: Int = 0
) : RealmObject() {
    var nextSensorId: Int = 1
    var nextGlucoseReadingId: Int = 1
    var nextSensorEventId: Int = 1
    var nextNoteId: Int = 1
    var nextNoteElementId: Int = 1
    var nextAppConfigId: Int = 1
    var nextAppEventId: Int = 1
    var nextAlarmConfigId: Int = 1
    var nextReminderId: Int = 1
    var nextUploadQueueId: Int = 1
    var nextAlarmDetailId: Int = 1
}
