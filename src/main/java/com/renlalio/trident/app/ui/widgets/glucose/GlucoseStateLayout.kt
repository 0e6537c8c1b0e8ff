package com.renlalio.trident.app.ui.widgets.glucose

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.glucose2.GlucoseLevel
import com.freestylelibre3.app.es.R

/** Background of a glucose display, coloured by the level of the glucose value it holds. */
class GlucoseStateLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var altGlucoseScreensEnabled = false

    var glucoseLevel: GlucoseLevel = GlucoseLevel.INDETERMINATE
        private set

    fun setAltGlucoseScreensEnabled(enabled: Boolean) {
        altGlucoseScreensEnabled = enabled
    }

    fun setGlucoseLevelClassification(level: GlucoseLevel) {
        glucoseLevel = level
        val color = when (level) {
            GlucoseLevel.GLUCOSE_GOOD -> R.color.logbook_glucose_good
            GlucoseLevel.GLUCOSE_BORDERLINE_HIGH, GlucoseLevel.GLUCOSE_BORDERLINE_LOW -> R.color.logbook_glucose_borderline
            GlucoseLevel.GLUCOSE_HIGH, GlucoseLevel.GLUCOSE_ABOVE_RANGE -> R.color.logbook_glucose_high
            GlucoseLevel.GLUCOSE_LOW, GlucoseLevel.GLUCOSE_BELOW_RANGE -> R.color.logbook_glucose_low
            else -> R.color.logbook_glucose_none
        }
        // The alternative screens show the value on a plain background.
        setBackgroundColor(ContextCompat.getColor(context, if (altGlucoseScreensEnabled) R.color.logbook_glucose_none else color))
    }
}
