package numbers

import kotlin.math.roundToInt

/** Number helpers of the reports. */
object NumberUtils {
    /** Rounds half up to a whole number. */
    fun round(value: Double): Int = value.roundToInt()
}
