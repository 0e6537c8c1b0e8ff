package app.glucose2

import com.renlalio.trident.app.views.charts.ChartUtils
import app.units2.GlucoseUnit
import homebanner.BannerReading

/**
 * Holds a reading's glucose value in mg/dL to look up its [GlucoseLevel].
 */
class GlucoseReading(reading: BannerReading) {
    
    private var mgdl: Int
    
    init {
        // Only MMOL_PER_LITER takes the round trip through a one-decimal mmol/L value, so the
        // level matches the shown number. Other units use the raw value, and toInt drops any
        // fraction.
        mgdl = if (GlucoseSettingsProvider.glucoseUnit() == GlucoseUnit.MMOL_PER_LITER)
	        Math.rint(GlucoseFormat().getGlucoseMilligramToMillimoleFactor() *
            ChartUtils.roundTo(reading.glucoseValue() / GlucoseFormat().getGlucoseMilligramToMillimoleFactor(), 1)).toInt()
        else reading.glucoseValue().toDouble().toInt()
    }
    
    /**
     * Returns the [GlucoseLevel] for the stored mg/dL value.
     *
     * Note: If the unit is mmol/L, the value is first rounded to one decimal
     * in mmol/L and then converted back to mg/dL.
     *
     * @return A corresponding [GlucoseLevel] object.
     */
    fun toGlucoseRange(): GlucoseLevel {
        return ChartUtils.levelFor(mgdl)
    }
}
