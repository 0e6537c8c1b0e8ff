package com.renlalio.trident.app.util

/** Reads a number the user typed; '.', ',' and the Arabic decimal separator all count as the decimal point. */
object NumberParser {
    @JvmStatic
    fun parseDouble(text: String): Double? =
        text.trim().replace(',', '.').replace('\u066b', '.').takeIf { it.isNotEmpty() }?.toDoubleOrNull()

    /** Writes the digits of a text in the digits of the default locale. */
    @JvmStatic
    fun formatText(text: String): String {
        val zero = java.text.DecimalFormatSymbols.getInstance().zeroDigit
        return text.map { if (it in '0'..'9') zero + (it - '0') else it }.joinToString("")
    }
}
