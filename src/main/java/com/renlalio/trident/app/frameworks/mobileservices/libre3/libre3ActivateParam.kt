package com.renlalio.trident.app.frameworks.mobileservices.libre3

import android.nfc.tech.NfcV

/**
 * What the sensor service needs to start a sensor from an NFC scan: the scanned tag, the app's
 * receiver id, the Bluetooth address and serial of the sensor already known (either may be null),
 * the market level, the serials of the last sensors used and the puck generations the app supports.
 */
class libre3ActivateParam(
    val nfcV: NfcV?,
    val receiverId: Int,
    val bluetoothAddress: String?,
    val market: Int,
    val serialNumber: String?,
    val lastUsedSensors: List<String>,
    val puckGenerations: List<Int>
)
