package com.renlalio.trident.app.util

import app.glucose2.Trend

/** Text forms of a glucose reading. */
object GlucoseReadingTextFormatter {

    /** The arrow shown after a reading for its trend; empty when the trend is unknown. */
    fun getTrendArrow(trend: Trend): String = when (trend) {
        Trend.RISING_QUICKLY -> "\u2191"
        Trend.RISING -> "\u2197"
        Trend.STABLE -> "\u2192"
        Trend.FALLING -> "\u2198"
        Trend.FALLING_QUICKLY -> "\u2193"
        Trend.NOT_DETERMINED -> ""
    }
}
