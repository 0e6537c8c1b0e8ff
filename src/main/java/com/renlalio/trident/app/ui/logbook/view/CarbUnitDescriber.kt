package com.renlalio.trident.app.ui.logbook.view

import app.units2.CarbUnit
import com.freestylelibre3.app.es.R
import validation.CarbRange

/**
 * What the carb field accepts for a carb unit: the text pattern, the range of the value and the
 * message shown outside it. Grams are whole numbers up to 400, servings up to 40 with one decimal.
 */
class CarbUnitDescriber private constructor(
    private val pattern: Regex,
    val range: CarbRange<Double>,
    val errorMessageRes: Int
) {

    fun accepts(text: String): Boolean = pattern.matches(text)

    companion object {
        private val GRAMS = CarbUnitDescriber(Regex("^\\d{0,3}$"), CarbRange(0.0, 400.0), R.string.carbGramsRangeError)
        private val SERVINGS = CarbUnitDescriber(Regex("^\\d{0,2}([.,\u066b]\\d?)?$"), CarbRange(0.0, 40.0), R.string.carbServingsRangeError)

        fun of(unit: CarbUnit): CarbUnitDescriber = if (unit == CarbUnit.SERVINGS) SERVINGS else GRAMS
    }
}
