/*
 * Copies a glucose reading into an event. The init block copies each field of the reading into
 * mutable properties, or fills neutral defaults when the reading is null. It then builds
 * debugDescription from the copied glucose value, reading time and trend. The original reading
 * object stays available through the constructor property.
 */
package com.renlalio.trident.app.core.AppCoreEvents

import com.renlalio.trident.app.frameworks.core.AppClock
import app.glucose.GlucoseReading
import app.glucose.GlycemicAlarmStatus
import app.glucose2.Trend
import java.util.Date

open class ACCurrentReadingChangeEvent(val reading: GlucoseReading?) : ACEvent() {
    /**
     * These defaults are overwritten by initialize in the init block, which runs after all of
     * these initializers because Kotlin runs property initializers and init blocks in declaration
     * order.
     */
    var sensorSerialNumber: String? = ""
    var currentGlucose: Double = 0.0
    var projectedGlucose: Double = 0.0
    var resultRange: Int = 0
    var userResultRange: Int = 0
    /**
     * Evaluated once at construction, then replaced either by the reading's own time or, when the
     * reading is null, by a second clock read.
     */
    var readingTimeUTC: Date = AppClock.getCurrentTime()
    var lifeCount: Int = 0
    var dqFlag: Int = 0
    var trend: Trend = Trend.NOT_DETERMINED
    var actionable: Boolean = false
    var glycemicAlarm: GlycemicAlarmStatus = GlycemicAlarmStatus.ALARM_NOT_DETERMINED
    var alarmPresentFlag: Int = 0
    var alarmRemoveFlag: Int = 0
    var alarmEpisodeFlag: Int = 0

    /**
     * Starts empty and is filled by the init block below; that block must stay after this line, or
     * this initializer would wipe out its text.
     */
    override var debugDescription =""


    /**
     * Assigns all fourteen values in one step so both init branches set every property; the
     * arguments are positional, so callers must keep the parameter order exactly.
     */
    private fun initialize(
            sensorSerialNumber : String?,
            currentGlucose : Double,
            projectedGlucose : Double,
            resultRange : Int,
            userResultRange : Int,
            readingTimeUTC : Date,
            lifeCount : Int,
            dqFlag : Int,
            trend : Trend,
            actionable : Boolean,
            glycemicAlarm : GlycemicAlarmStatus,
            alarmPresentFlag : Int,
            alarmRemoveFlag : Int,
            alarmEpisodeFlag : Int
    ){
        this.sensorSerialNumber = sensorSerialNumber
        this.currentGlucose = currentGlucose
        this.projectedGlucose = projectedGlucose
        this.resultRange = resultRange
        this.userResultRange = userResultRange
        this.readingTimeUTC = readingTimeUTC
        this.lifeCount = lifeCount
        this.dqFlag = dqFlag
        this.trend = trend
        this.actionable = actionable
        this.glycemicAlarm = glycemicAlarm
        this.alarmPresentFlag = alarmPresentFlag
        this.alarmRemoveFlag = alarmRemoveFlag
        this.alarmEpisodeFlag = alarmEpisodeFlag

    }

    init {
        // A null reading produces an event with zero glucose values, undetermined trend and alarm,
        // false actionable, zero flags and the current time.
        if(reading == null) {
            initialize(
                    "", 0.0, 0.0, 0, 0,
                    AppClock.getCurrentTime(), 0, 0, Trend.NOT_DETERMINED,
                    false, GlycemicAlarmStatus.ALARM_NOT_DETERMINED, 0, 0,0)
        }
            else
                initialize(
                        reading.sensorSerialNumber,
                        reading.currentGlucose,
                        reading.projectedGlucose,
                        reading.resultRange,
                        reading.userResultRange,
                        reading.readingTimeUTC,
                        reading.lifeCount,
                        reading.dqFlag,
                        reading.trend,
                        reading.actionable,
                        reading.glycemicAlarm,
                        reading.alarmPresentFlag,
                        reading.alarmRemoveFlag,
                        reading.alarmEpisodeFlag
                )

        // Reads the properties that were just set, so a null reading reports 0.0 and
        // NOT_DETERMINED; the runtime class name lets subclasses show their own name.
        debugDescription =    "\n \t Name: " + this.javaClass.simpleName +
                " \n \t Type: " + this.javaClass.simpleName +
                " \n \t Current Reading: " + currentGlucose + "" +
                " \n \t Reading Time (UTC): " + readingTimeUTC +
                " \n \t Trend: " + trend +
                " \n"

    }


}
