/*
 * A sensor was started, or joined again: its identity, versions, activation time, pairing pin and
 * warm-up and wear durations in minutes. isBootStrappedEvent marks the event the service replays
 * for the known sensor when the app starts.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

import java.util.Date

class MSLibre3DeviceActivatedEvent(
    val serialNumber: String,
    val deviceUID: String,
    val deviceType: Int,
    val productType: Int,
    val localization: Int,
    val generation: Int,
    val fwVersion: String,
    val activationDateUTC: Date,
    val blePin: ByteArray,
    val warmupDuration: Int,
    val wearDuration: Int,
    val readerID: Int,
    val securityVersion: Int,
    val status: Int,
    /** How much faster than real time the sensor's clock runs; 1.0 for a real sensor. */
    val timerAcceleration: Double,
    val isBootStrappedEvent: Boolean
) : MSLibre3Event()
