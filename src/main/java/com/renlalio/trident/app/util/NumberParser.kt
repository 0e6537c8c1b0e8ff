package com.renlalio.trident.app.util

import java.text.NumberFormat
import java.text.ParseException

/** Reads numbers as the phone's locale formats them. */
object NumberParser {
    /** The number in the text, or null when it holds none. */
    fun parseDouble(text: String): Double? = try {
        NumberFormat.getNumberInstance().parse(text)?.toDouble()
    } catch (e: ParseException) {
        null
    }
}
