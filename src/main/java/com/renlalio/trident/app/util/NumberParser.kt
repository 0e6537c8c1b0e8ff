package com.renlalio.trident.app.util

/** Reads a number the user typed; '.', ',' and the Arabic decimal separator all count as the decimal point. */
object NumberParser {
    @JvmStatic
    fun parseDouble(text: String): Double? =
        text.trim().replace(',', '.').replace('\u066b', '.').takeIf { it.isNotEmpty() }?.toDoubleOrNull()
}
