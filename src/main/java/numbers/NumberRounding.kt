/*
 * Decimal rounding of display values.
 */
package numbers

import java.math.BigDecimal
import java.math.RoundingMode

object NumberRounding {
    /**
     * Rounds half up to the given number of decimals, on the value's decimal text, so 5.55 to one
     * decimal gives 5.6. NaN and infinities come back unchanged.
     */
    fun round(value: Double, decimals: Int): Double {
        if (value.isNaN() || value.isInfinite()) return value
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toDouble()
    }
}
