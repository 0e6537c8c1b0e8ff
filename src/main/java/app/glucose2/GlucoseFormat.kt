package app.glucose2

import com.freestylelibre3.app.es.R
import extensions.orDefault
import app.units2.GlucoseUnit
import numbers.NumberRounding
import java.text.FieldPosition
import java.text.NumberFormat
import java.text.ParsePosition
import kotlin.math.round
import kotlin.math.sign
import org.apache.commons.lang3.NotImplementedException

/**
 * Formats mg/dL values for display in the unit chosen in settings. The unit and range are read
 * once, when the instance is built, so a settings change needs a new instance.
 */
class GlucoseFormat : NumberFormat() {
	
	/**
	 * Must stay declared above the threshold properties: their initializers call
	 * mgdlToMmolRounded, which would read this as 0.0 if it were not yet set.
	 */
	private val glucoseMilligramToMillimoleFactor = 18.0
	/**
	 * The glucose unit used for display, read from the settings.
	 */
	private var units: GlucoseUnit = GlucoseSettingsProvider.glucoseUnit()
	
	private val MMOL_PER_LITER_PRECISION = 0.1
	private val MG_PER_DECILITER_PRECISION = 1
	
	// If true, values are converted to mmol/L, otherwise mg/dL is used.
	private var useMMOL: Boolean = units == GlucoseUnit.MMOL_PER_LITER
	
	private val outOfRangeHi: String = "HI"
	private val outOfRangeLo: String = "LO"
	
	/**
	 * The minimum and maximum glucose range in mg/dL from the settings.
	 */
	private var minGlucoseRangeMg: Int? = GlucoseSettingsProvider.minGlucoseRange()
	private var maxGlucoseRangeMg: Int? = GlucoseSettingsProvider.maxGlucoseRange()
	
	/**
	 * The high glucose threshold of 250 mg/dL in mmol/L, rounded to one decimal.
	 */
	private val highGlucoseThresholdMillimole =
		mgdlToMmolRounded(250)
	/**
	 * The low glucose threshold of 70 mg/dL in mmol/L, rounded to one decimal.
	 */
	private val lowGlucoseThresholdMillimole =
		mgdlToMmolRounded(70)
	/**
	 * The minimum glucose threshold of 40 mg/dL in mmol/L, rounded to one decimal.
	 */
	private val minimumGlucoseThresholdMillimole =
		mgdlToMmolRounded(40)
	/**
	 * The maximum glucose threshold of 500 mg/dL in mmol/L, rounded to one decimal.
	 */
	private val maximumGlucoseThresholdMillimole = mgdlToMmolRounded(500)

	/**
	 * Rounds to one decimal, ties to even. Example: 250 / 18 = 13.888, times 10 rounds to 139, so
	 * 13.9.
	 */
	fun mgdlToMmolRounded(mgdl: Int): Double {
		return round(mgdl / glucoseMilligramToMillimoleFactor * 10.0) / 10.0
	}
	
	/**
	 * Example: 5.5 mmol/L gives 99 mg/dL.
	 */
	fun mmolToMgdl(mmol: Double): Int {
		return round(mmol * glucoseMilligramToMillimoleFactor).toInt()
	}

	/**
	 * Null gives null. The mmol/L result is not rounded: 100 mg/dL gives 5.555, and rounding is
	 * left to the formatter.
	 */
	fun convertForUnit(number: Number?, unit: GlucoseUnit?): Double? {
		val toMmol = if (unit == null) useMMOL else unit == GlucoseUnit.MMOL_PER_LITER || unit == GlucoseUnit.MMOL_PER_LITER_APPROXIMATE
		return if (toMmol) if (number != null) number.toDouble() / glucoseMilligramToMillimoleFactor else null else number?.toDouble()
	}

	/**
	 * Both mmol/L variants share one label; every other unit gets the mg/dL label.
	 */
	fun unitLabelResId(unit: GlucoseUnit): Int {
		val normalized = unit.orDefault(GlucoseUnit.MG_PER_DECILITER)
		return if (normalized == GlucoseUnit.MMOL_PER_LITER || normalized == GlucoseUnit.MMOL_PER_LITER_APPROXIMATE) R.string.mmol else R.string.mgdl
	}

	/**
	 * mmol/L always shows exactly one decimal in the default locale; mg/dL shows a whole number.
	 */
	fun formatterFor(unit: GlucoseUnit): NumberFormat {
		return when (unit.orDefault(GlucoseUnit.MG_PER_DECILITER)) {
			GlucoseUnit.MMOL_PER_LITER, GlucoseUnit.MMOL_PER_LITER_APPROXIMATE -> NumberFormat.getNumberInstance().apply {
				minimumFractionDigits = 1
				maximumFractionDigits = 1
			}
			GlucoseUnit.MG_PER_DECILITER -> NumberFormat.getIntegerInstance()
			else -> NumberFormat.getIntegerInstance()
		}
	}

	fun unitNameResId(unit: GlucoseUnit): Int {
		val normalized = unit.orDefault(GlucoseUnit.MG_PER_DECILITER)
		return if (normalized == GlucoseUnit.MMOL_PER_LITER || normalized == GlucoseUnit.MMOL_PER_LITER_APPROXIMATE) R.string.millimole else R.string.milligrams
	}
	
	/**
	 * Returns the unit label resource for the current display unit.
	 */
	fun unitLabelRes(): Int {
		return unitLabelResId(units)
	}

	fun volumeNameResId(unit: GlucoseUnit): Int {
		val normalized = unit.orDefault(GlucoseUnit.MG_PER_DECILITER)
		return if (normalized == GlucoseUnit.MMOL_PER_LITER || normalized == GlucoseUnit.MMOL_PER_LITER_APPROXIMATE) R.string.liter else R.string.deciLiter
	}
	
	override fun format(value: Double,
	                    buffer: StringBuffer,
	                    field: FieldPosition): StringBuffer {
		// The input is mg/dL; it is converted by displayValue before formatting.
		return formatterFor(units).format(displayValue(value), buffer, field)
	}
	
	override fun format(value: Long,
	                    buffer: StringBuffer,
	                    field: FieldPosition): StringBuffer {
		return formatterFor(units).format(displayValue(value), buffer, field)
	}
	
	override fun parse(string: String,
	                   position: ParsePosition): Number {
		// This format only formats; parsing always throws.
		throw NotImplementedException("No need for parsing")
	}
	
	/**
	 * Returns the conversion factor between milligrams to millimoles. This is, by convention, 18.
	 */
	fun getGlucoseMilligramToMillimoleFactor(): Double {
		return glucoseMilligramToMillimoleFactor
	}
	

	/**
	 * One step at the displayed resolution, matching the formatter's digits.
	 */
	fun precisionForUnit(): Double {
		return when (units.orDefault(GlucoseUnit.MG_PER_DECILITER)) {
			GlucoseUnit.MMOL_PER_LITER, GlucoseUnit.MMOL_PER_LITER_APPROXIMATE -> MMOL_PER_LITER_PRECISION
			GlucoseUnit.MG_PER_DECILITER -> MG_PER_DECILITER_PRECISION.toDouble()
			else -> MG_PER_DECILITER_PRECISION.toDouble()
		}
	}
	
	/**
	 * Convert a mgdl value to the display value.
	 *
	 * @param value The glucode value in mgdl.
	 * @return The display value.
	 */
	fun toDisplayValue(value: Double): Double {
		// Any unit other than MG_PER_DECILITER is converted, including MMOL_PER_LITER_APPROXIMATE.
		return if (units != GlucoseUnit.MG_PER_DECILITER) NumberRounding.round(value / glucoseMilligramToMillimoleFactor, 1) else value
	}
	
	/**
	 * Formats [value] shifted by one precision step in the direction of [sign].
	 */
	fun formatSignedValue(value: Long, sign: Int): String {
		// Example in mmol/L: 180 mg/dL with sign -2 gives 10.0 - 0.1, formatted as 9.9. A sign of
		// 0 adds nothing.
		val step = sign.toFloat().sign * precisionForUnit()
		// displayValue returns null only for a null input, so a Long never trips this assertion.
		return formatterFor(units).format(displayValue(value)!! + step)
	}

	fun displayValue(value: Number): Double? {
		return convertForUnit(value, units)
	}

}
