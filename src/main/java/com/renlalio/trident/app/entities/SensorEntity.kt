/*
 * One stored glucose sensor: its identity, versions, activation, durations and the life counts
 * reached so far. The status is kept as the raw value of the sensor state.
 */
package com.renlalio.trident.app.entities

import com.renlalio.trident.app.database.ext.RealmAnnotation
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * The constructor takes the values in the order SensorEntityManager.createSensorEntity passes
 * them. warmupDuration and wearDuration are in minutes.
 */
@RealmAnnotation
open class SensorEntity(
    @PrimaryKey
    var id: Int = 0,
    var deviceType: Int = 0,
    var serialNumber: String = "",
    var sensorUID: String = "",
    var productType: Int = 0,
    var localization: Int = 0,
    var generation: Int = 0,
    var hwVersion: String = "",
    var swVersion: String = "",
    var fwVersion: String = "",
    var activationDateUTC: Date = Date(0),
    /** The Bluetooth PIN as Base64 text. */
    var blePIN: String = "",
    var warmupDuration: Int = 0,
    var wearDuration: Int = 0,
    var currentLifeCount: Int = 0,
    var lastHistoricLifCount: Int = 0,
    var status: Int = 0,
    var receiverID: Long = 0,
    /** Factory calibration data as a hex string, once the sensor has sent it. */
    var factoryData: String? = null,
    var securityVersion: Int = 0,
    var lastEvent: Int = 0
) : RealmObject() {

    /**
     * Builds an unsaved sensor from an activation, named as the activation event reports its
     * values; the id is left at 0 for the store to replace. Each value goes to the field at the
     * same place in the primary constructor: calibration values to the hardware and software
     * versions, the PIN to blePIN, the sensor state to status, the app mode to receiverID, the
     * product info to factoryData and the warm-up time to lastEvent.
     */
    constructor(
        deviceType: Int,
        serialNumber: String,
        sensorUID: String,
        productType: Int,
        localization: Int,
        generation: Int,
        calibX1: String,
        calibX2: String,
        fwVersion: String,
        activationDateUTC: Date,
        blePin: String,
        warmupDuration: Int,
        wearDuration: Int,
        currentLifeCount: Int,
        lastHistoricLifCount: Int,
        sensorState: Int,
        patchSpecifiedAppMode: Int,
        additionalProductInfo: String?,
        securityVersion: Int,
        maxWarmupTime: Int
    ) : this(
        0, deviceType, serialNumber, sensorUID, productType, localization, generation,
        calibX1, calibX2, fwVersion, activationDateUTC, blePin, warmupDuration, wearDuration,
        currentLifeCount, lastHistoricLifCount, sensorState, patchSpecifiedAppMode.toLong(),
        additionalProductInfo, securityVersion, maxWarmupTime
    )
}
