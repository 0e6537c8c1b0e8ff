/*
 * A fast-data packet: one current and one historic value read back in bulk, with their data
 * quality flags and the packet's raw bytes. serialNumber is null when the service did not name the
 * sensor; the device then tells which sensor type sent it.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

import com.renlalio.trident.app.frameworks.mobileservices.MSDevice
import java.util.Date

class MSLibre3FastDataEvent(
    val serialNumber: String?,
    val device: MSDevice,
    val readingTime: Date,
    val lifeCount: Int,
    val valueMgDl: Double,
    val dqError: Int,
    val historicLifeCount: Int,
    val historicMgDl: Double,
    val historicDQError: Int,
    val rawData: ByteArray?
) : MSLibre3Event()
