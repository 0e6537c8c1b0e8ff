/*
 * Plain holder for one glucose reading, built either from a realtime reading event or from a
 * stored reading entity. The event constructor copies every field as it is. The entity constructor
 * turns stored integer codes back into Trend and GlycemicAlarmStatus values.
 */
package app.glucose

import glucose.DBRealtimeReadingEvent
import app.glucose2.Trend
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import java.util.Date

class GlucoseReading(
    val sensorSerialNumber: String,
    val currentGlucose: Double,
    val projectedGlucose: Double,
    val resultRange: Int,
    val userResultRange: Int,
    val lifeCount: Int,
    val dqFlag: Int,
    val readingTimeUTC: Date,
    val trend: Trend,
    val actionable: Boolean,
    val glycemicAlarm: GlycemicAlarmStatus,
    val alarmPresentFlag: Int,
    val alarmRemoveFlag: Int,
    val alarmEpisodeFlag: Int
) {

    /**
     * Copies each field of the event unchanged, with no conversion.
     */
    constructor(event: DBRealtimeReadingEvent) : this(
        sensorSerialNumber = event.sensorSerialNumber,
        currentGlucose = event.currentGlucose,
        projectedGlucose = event.projectedGlucose,
        resultRange = event.resultRange,
        userResultRange = event.userResultRange,
        lifeCount = event.lifeCount,
        dqFlag = event.dqFlag,
        readingTimeUTC = event.readingTimeUTC,
        trend = event.trend,
        actionable = event.actionable,
        glycemicAlarm = event.glycemicAlarm,
        alarmPresentFlag = event.alarmPresentFlag,
        alarmRemoveFlag = event.alarmRemoveFlag,
        alarmEpisodeFlag = event.alarmEpisodeFlag
    )

    /**
     * Throws NullPointerException when the entity has no sensor, or when its glycemicAlarmStatus
     * code matches no GlycemicAlarmStatus. An unknown trend code falls back to
     * Trend.NOT_DETERMINED instead. A stored actionable value of 0 becomes true, and any other
     * value becomes false.
     */
    constructor(reading: GlucoseReadingEntity): this(
        sensorSerialNumber = reading.sensor!!.serialNumber,
        currentGlucose = reading.currentGlucose,
        projectedGlucose = reading.projectedGlucose,
        resultRange = reading.resultRange,
        userResultRange = reading.userResultRange,
        lifeCount = reading.lifeCount,
        dqFlag = reading.dqFlag,
        readingTimeUTC = reading.timestampUTC,
        trend = Trend.fromRawValue(reading.trend) ?: Trend.NOT_DETERMINED,
        actionable = reading.actionable == 0,
        glycemicAlarm = GlycemicAlarmStatus.fromRawValue(reading.glycemicAlarmStatus)!!,
        alarmPresentFlag = reading.alarmPresentFlag,
        alarmRemoveFlag = reading.alarmRemoveFlag,
        alarmEpisodeFlag = reading.alarmEpisodeFlag
    )
}
