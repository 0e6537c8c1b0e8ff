package com.renlalio.trident.app.frameworks.mobileservices.libre3

import java.util.Date

/**
 * The sensor service's answer to an activation request: whether the sensor is activated, and the
 * error code when not (0 for none). For a started sensor it also tells when it was activated, its
 * wear time and the warm-up minutes left, and whether the scan joined a sensor that was already
 * running. nfcStats counts how the NFC exchange went, when the scan got that far.
 */
class MSLibre3ActivationResponse(
    val isActivated: Boolean,
    val errorCode: Int,
    val nfcStats: NfcStats?,
    val activationTime: Date = Date(0),
    val wearDuration: Int = 0,
    val remainingWarmup: Int = 0,
    private val joinedActivatedSensor: Boolean = false
) {
    /** True when the scanned sensor was already started and this scan joined it. */
    fun hasJoinedActivatedSensor(): Boolean = joinedActivatedSensor

    /** True while the started sensor has warm-up minutes left. */
    fun isPatchInWarmup(): Boolean = remainingWarmup > 0

    /** How the NFC exchange of an activation went: failed connect or close, its length and the transceive counts. */
    class NfcStats(
        val connect: Boolean,
        val close: Boolean,
        val durationMillis: Long,
        val transceiveFail: Int,
        val transceiveSuccess: Int,
        val transceiveWrongLength: Int
    )
}
