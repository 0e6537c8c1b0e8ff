/*
 * Number and level helpers shared by the glucose displays and graphs.
 */
package com.renlalio.trident.app.views.charts

import app.glucose2.GlucoseLevel
import app.glucose2.GlucoseSettingsProvider
import java.math.BigDecimal
import java.math.RoundingMode

object ChartUtils {

    /** Rounds [value] half up to [places] decimals, e.g. 5.55 to one place gives 5.6. */
    fun roundTo(value: Double, places: Int): Double =
        BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toDouble()

    /**
     * The level of a value in mg/dL: outside the sensor's measurable limits it is below or above
     * range, under the target range low, over it high, else good.
     */
    fun levelFor(mgdl: Int): GlucoseLevel = when {
        mgdl < GlucoseSettingsProvider.getLowestLimit() -> GlucoseLevel.GLUCOSE_BELOW_RANGE
        mgdl > GlucoseSettingsProvider.getHighestLimit() -> GlucoseLevel.GLUCOSE_ABOVE_RANGE
        mgdl < GlucoseSettingsProvider.getTargetLow() -> GlucoseLevel.GLUCOSE_LOW
        mgdl > GlucoseSettingsProvider.getTargetHigh() -> GlucoseLevel.GLUCOSE_HIGH
        else -> GlucoseLevel.GLUCOSE_GOOD
    }
}
