/*
 * A reading the sensor skipped at the time and sends now; the same values as a realtime reading,
 * with actionableResult in place of actionable.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

import java.util.Date

class MSLibre3SkipEvent(
    val serialNumber: String,
    val lifeCount: Int,
    val localTime: Date,
    val valueMgDl: Double,
    val trend: Int,
    val rateOfChange: Double,
    val dqFlag: Int,
    val actionableResult: Boolean,
    val sensorCondition: Int,
    val glycemicAlarm: Int,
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
    val backFillInProgress: Boolean,
    val userResultRange: Int,
    val skipped: Boolean
) : MSLibre3Event()
