/*
 * Whole-number values of converted glucose figures.
 */
package numbers

import kotlin.math.roundToInt

/** Rounds to the nearest whole number, so 39.6 gives 40. */
fun Double.toIntValue(): Int = roundToInt()
