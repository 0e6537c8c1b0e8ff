/*
 * Accepts an NFC tag, which may be null, and does nothing with it; invoke simply forwards to
 * handleTag.
 */
package com.renlalio.trident.app.activities

import android.nfc.Tag

object NfcTagDiscardHandlerB : (Tag?) -> Unit {
    override fun invoke(p1: Tag?) {
        handleTag(p1)
    }
    fun handleTag(tag: Tag?) {
        // Tags are ignored.
    }
}
