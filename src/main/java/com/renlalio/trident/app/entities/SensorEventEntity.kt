/*
 * One sensor life event (activation, termination and the like) of a stored sensor. eventCode holds
 * the ordinal of the sensor status.
 */
package com.renlalio.trident.app.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class SensorEventEntity(
    @PrimaryKey
    var id: Int = 0,
    var sensor: SensorEntity? = null,
    var recordNumber: Int = 0,
    var timestampUTC: Date = Date(0),
    var eventCode: Int = 0,
    var value: Double = 0.0
) : RealmObject()
