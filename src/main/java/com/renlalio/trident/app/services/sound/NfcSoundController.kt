package com.renlalio.trident.app.services.sound

/** The sound and vibration that tell the user how an NFC scan of the sensor went. */
interface NfcSoundController {
    fun playNfcScanError()

    fun playNfcScanSuccess()
}
