/*
 * Turns a stored GlucoseReadingEntity into a GlucoseReading by passing its fields through. An
 * unknown trend code becomes Trend.NOT_DETERMINED, and only a positive actionable count becomes
 * true.
 */
package glucose

import app.glucose.GlycemicAlarmStatus
import app.glucose2.Trend
import com.renlalio.trident.app.entities.GlucoseReadingEntity

/**
 * Throws NullPointerException if the entity's sensor is null or if GlycemicAlarmStatus.fromValue
 * returns null, because both use !!.
 */
class DBRealtimeReadingEvent(reading: GlucoseReadingEntity) : GlucoseReading(
    reading.sensor!!.serialNumber,
    reading.currentGlucose,
    reading.projectedGlucose,
    reading.resultRange,
    reading.userResultRange,
    reading.timestampUTC,
    reading.lifeCount,
    reading.dqFlag,
    Trend.fromValue(reading.trend) ?: Trend.NOT_DETERMINED,
    reading.actionable > 0,
    GlycemicAlarmStatus.fromRawValue(reading.glycemicAlarmStatus)!!,
    reading.alarmPresentFlag, reading.alarmRemoveFlag, reading.alarmEpisodeFlag
)
