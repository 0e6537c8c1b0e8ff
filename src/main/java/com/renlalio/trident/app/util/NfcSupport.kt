package com.renlalio.trident.app.util

import android.content.Context
import android.nfc.NfcAdapter

/** Whether the phone has NFC and whether it is switched on. */
object NfcSupport {

    fun isNfcSupported(context: Context): Boolean = NfcAdapter.getDefaultAdapter(context) != null

    fun isNfcEnabled(context: Context): Boolean = NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
}
