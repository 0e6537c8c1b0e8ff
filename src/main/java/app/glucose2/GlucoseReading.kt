package app.glucose2

import banner.BannerReading

/** A banner's reading, classified into the glucose level its display shows (values in mg/dL). */
class GlucoseReading(private val bannerReading: BannerReading) {

    fun classify(): GlucoseLevel {
        val glucose = bannerReading.reading?.currentGlucose ?: return GlucoseLevel.INDETERMINATE
        return when {
            glucose <= 0.0 -> GlucoseLevel.INDETERMINATE
            glucose > 400.0 -> GlucoseLevel.GLUCOSE_ABOVE_RANGE
            glucose > 250.0 -> GlucoseLevel.GLUCOSE_HIGH
            glucose > 180.0 -> GlucoseLevel.GLUCOSE_BORDERLINE_HIGH
            glucose >= 70.0 -> GlucoseLevel.GLUCOSE_GOOD
            glucose >= 54.0 -> GlucoseLevel.GLUCOSE_BORDERLINE_LOW
            glucose >= 40.0 -> GlucoseLevel.GLUCOSE_LOW
            else -> GlucoseLevel.GLUCOSE_BELOW_RANGE
        }
    }
}
