package com.renlalio.trident.app.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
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

    /** The text drawn in the given colour. */
    fun formatWithColor(text: String, color: Int): CharSequence =
        SpannableString(text).apply {
            setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    /** Gives the view the description accessibility services read out for it (null for none). */
    fun applyDescription(view: View, description: String?) {
        view.contentDescription = description
    }
}
