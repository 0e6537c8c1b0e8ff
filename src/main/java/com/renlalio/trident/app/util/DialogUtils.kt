package com.renlalio.trident.app.util

/** Formats sensor codes for the error dialogs and the event log. */
object DialogUtils {

    /** A sensor's error data as four upper-case hex digits, e.g. 10 gives "000A". */
    fun formatErrorData(errorData: Int): String = String.format("%04X", errorData)
}
