/*
 * One stored glucose reading of a sensor, keyed by sensor and life count. Enum-typed values (trend,
 * sensor condition, glycemic alarm status) are kept as their raw Int values, and the flags the
 * sensor reports with each reading are kept as it sent them.
 */
package com.renlalio.trident.app.entities

import com.renlalio.trident.app.database.ext.RealmAnnotation
import com.renlalio.trident.app.upload.model.BaseEntryBuilder
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.time.ZonedDateTime
import java.util.Date
import java.util.TimeZone

/**
 * The constructor takes every reading value in the order GlucoseReadingManager.createReading
 * passes them. isWarmup and isHistoric are worked out there from the life count.
 */
@RealmAnnotation
open class GlucoseReadingEntity(
    var id: Long = 0,
    var sensor: SensorEntity? = null,
    var lifeCount: Int = 0,
    var timestampUTC: Date = Date(0),
    var timeZone: String = TimeZone.getDefault().id,
    var currentGlucose: Double = 0.0,
    var uncappedGlucose: Double = 0.0,
    var historicGlucose: Double = 0.0,
    var resultRange: Int = 0,
    var trend: Int = 0,
    var trendRate: Double = 0.0,
    var dqFlag: Int = 0,
    var historicDqFlag: Int = 0,
    /** 1 when the sensor marked the reading actionable, else 0. */
    var actionable: Int = 0,
    var sensorCondition: Int = 0,
    var extendedUDOflag: Int = 0,
    var alarmPresentFlag: Int = 0,
    var alarmRemoveFlag: Int = 0,
    var alarmEpisodeFlag: Int = 0,
    var glycemicAlarmStatus: Int = 0,
    var projectedGlucose: Double = 0.0,
    var temperature: Int = 0,
    /** The reading's raw bytes as lowercase hex. */
    var rawData: String = "",
    var rssi: Int = 0,
    /** True when the life count fell inside the sensor's warm-up. */
    var isWarmup: Boolean = false,
    var isCloudRequired: Boolean = false,
    /** True for readings created to fill a gap rather than received live. */
    var isBackfilled: Boolean = false,
    /** True when the life count is on the historic interval (a multiple of 5). */
    var isHistoric: Boolean = false,
    /** Episode start flag from the alarm state map; 0 and 8 start no episode. */
    var episodeStartFlag: Int = 0,
    var uncappedHistoric: Double = 0.0,
    var userResultRange: Int = 0,
    /** Minutes of the ESA check the sensor reported with the reading; 0 when none. */
    var esaDuration: Int = 0
) : RealmObject() {

    /**
     * Identifies the reading by its sensor's serial number and its life count, the same record
     * number the upload entries use. A second reading stored for the same sensor and life count
     * replaces the first.
     */
    @PrimaryKey
    var compositeKey: Long = BaseEntryBuilder.generateRecordNumber(lifeCount, sensor?.serialNumber ?: "")

    /** Set once the reading has been shown to the user. */
    var viewed: Boolean = false

    /** The reading's time zone. */
    val timeZone2: TimeZone get() = TimeZone.getTimeZone(timeZone)

    /** The reading's clock time in its own zone, held as if it were UTC. */
    val timestampLocal: Date get() = Date(timestampUTC.time + timeZone2.getOffset(timestampUTC.time))

    val zonedTimestamp: ZonedDateTime get() = ZonedDateTime.ofInstant(timestampUTC.toInstant(), timeZone2.toZoneId())

    /** The record number the uploads use for the reading. */
    val recordNumber: Long get() = compositeKey
}
