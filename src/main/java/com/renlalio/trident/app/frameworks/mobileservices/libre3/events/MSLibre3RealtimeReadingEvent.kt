/*
 * One minute's reading from the sensor: the current value with its trend, range, data quality and
 * alarm state, and the historic (15-minute) value the packet carries. Values are in mg/dL;
 * lifeCount is minutes since the sensor started. localTime is filled in later for a skipped reading
 * whose time has to be worked out.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

import java.util.Date

class MSLibre3RealtimeReadingEvent(
    val serialNumber: String,
    val lifeCount: Int,
    var localTime: Date,
    val valueMgDl: Double,
    /** The sensor's trend code (see Trend). */
    val trend: Int,
    val rateOfChange: Double,
    /** Data quality flag; 0 is good data. */
    val dqFlag: Int,
    val actionable: Boolean,
    val sensorCondition: Int,
    /** The glycemic alarm code (see GlycemicAlarmStatus). */
    val glycemicAlarm: Int,
    /** 0 when the packet carries no historic value. */
    val historicLifeCount: Int,
    val historicValueMgDl: Double,
    val historicDQFlag: Int,
    val resultRange: Int,
    val temperatureRange: Int,
    val temperature: Int,
    val projectedGlucose: Double,
    val rawData: ByteArray?,
    val uncappedValueMgDl: Double,
    val uncappedHistoricValueMgDl: Double,
    /** True while the sensor replays readings missed during a gap. */
    val backFillInProgress: Boolean,
    val userResultRange: Int,
    /** True for a reading the sensor skipped and sent later. */
    val skipped: Boolean,
    val alarmPresentFlag: Int = 0,
    val alarmRemoveFlag: Int = 0,
    val alarmEpisodeFlag: Int = 0,
    val rssi: Int = 0,
    /** The alarm engine's state per alarm, indexed as AlarmStateMapIndex. */
    val stateMap: ByteArray? = null
) : MSLibre3Event() {

    /** Same as actionable. */
    val isActionable: Boolean
        get() = actionable
}
