/*
 * Defines the glucose units with their stored codes and factors relative to mg/dL, converts values
 * between units rounded to one decimal, picks display strings for each unit, and passes a unit
 * through a Parcel by its enum name. Both mmol/L entries share the same factor and labels and
 * differ only in stored code.
 */
package app.units2

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.freestylelibre3.app.es.R

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

enum class GlucoseUnit(internal val serializedValue: Int, val conversionFactor: Double) : Parcelable {
    MG_PER_DECILITER(0, 1.0),
    MMOL_PER_LITER_APPROXIMATE(1, 18.0),
    MMOL_PER_LITER(2, 18.0);

    fun convertFrom(value: Number?, sourceUnits: GlucoseUnit): Double {
        return if (value == null) {
            0.0
        } else {
            // The ratio of source factor to target factor is computed to 16 significant digits
            // first. For 100 mg/dL into mmol/L that ratio is 0.05555555555555556, giving 5.555…
            // and then 5.6, while 5.5 mmol/L into mg/dL gives 99.0. A null value yields 0.0.
            BigDecimal.valueOf(value.toDouble()) // Original value
                .multiply((BigDecimal.valueOf(sourceUnits.conversionFactor).divide(BigDecimal.valueOf(this.conversionFactor), MathContext.DECIMAL64))) // Convert
                .setScale(1, RoundingMode.HALF_DOWN) // Always show only one decimal place
                .toDouble()
        }
    }

    fun getUnitLabel(context: Context) = when (this) {
        MG_PER_DECILITER -> context.resources.getString(R.string.mgdl)
        MMOL_PER_LITER, MMOL_PER_LITER_APPROXIMATE -> context.resources.getString(R.string.mmol)
    }

    fun getUnitNameResId() = when (this) {
        MG_PER_DECILITER -> R.string.mgdl
        MMOL_PER_LITER, MMOL_PER_LITER_APPROXIMATE -> R.string.mmol
    }

    fun getDisplayName(context: Context) = when (this) {
        MG_PER_DECILITER -> context.resources.getString(R.string.mgdl)
        MMOL_PER_LITER, MMOL_PER_LITER_APPROXIMATE -> context.resources.getString(R.string.mmol)
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object {
        /**
         * Unknown codes fall back to MMOL_PER_LITER instead of failing.
         */
        fun fromSerializedValue(value: Int) = when (value) {
            0 -> MG_PER_DECILITER
            1 -> MMOL_PER_LITER_APPROXIMATE
            2 -> MMOL_PER_LITER
            else -> MMOL_PER_LITER
        }

        @JvmField
        val CREATOR: Parcelable.Creator<GlucoseUnit> = object : Parcelable.Creator<GlucoseUnit> {
            // valueOf throws IllegalArgumentException for a name that matches no constant, and a
            // null string fails the non-null assertion.
            override fun createFromParcel(parcel: Parcel) = GlucoseUnit.valueOf(parcel.readString()!!)

            override fun newArray(size: Int): Array<GlucoseUnit?> = arrayOfNulls(size)
        }
    }
}
