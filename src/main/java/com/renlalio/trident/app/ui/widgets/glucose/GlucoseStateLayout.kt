/*
 * Colours a layout according to a glucose level classification and exposes that level as a custom
 * drawable state. setGlucoseLevelClassification stores the level, sets its background to the
 * colour chosen by getBannerBackGroundColor and calls refreshDrawableState. That call makes
 * onCreateDrawableState merge the attribute matching the level, so state-based drawables in or
 * under the layout can react. The alternate-screens flag changes only the colour mapping, and it
 * takes effect on the next classification set.
 */
package com.renlalio.trident.app.ui.widgets.glucose

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.freestylelibre3.app.es.R
import app.glucose2.GlucoseLevel

class GlucoseStateLayout : ConstraintLayout {

    private val TAG: String = GlucoseStateLayout::class.java.name
    private var altGlucoseScreensEnabled: Boolean = false
    private var mGlucoseLevelClassification: GlucoseLevel = GlucoseLevel.INDETERMINATE

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * This returns a colour resource id, not a colour value; the caller resolves it with
     * Context.getColor. With the alternate flag on, above-range and high use the warn colour
     * instead of high, and borderline low uses low instead of warn. Other levels ignore the flag.
     */
    fun getBannerBackGroundColor(): Int {
        var colorID: Int

        colorID = when (mGlucoseLevelClassification) {
            GlucoseLevel.GLUCOSE_ABOVE_RANGE -> if(altGlucoseScreensEnabled) {
                R.color.theme_glucose_warn
            } else {
                R.color.theme_glucose_high
            }
            GlucoseLevel.GLUCOSE_HIGH -> if(altGlucoseScreensEnabled) {
                R.color.theme_glucose_warn
            } else {
                R.color.theme_glucose_high
            }

            GlucoseLevel.GLUCOSE_BORDERLINE_HIGH -> R.color.theme_glucose_warn

            // The early returns in some branches give the same result as assigning colorID.
            GlucoseLevel.GLUCOSE_BELOW_RANGE -> return R.color.theme_glucose_low
            GlucoseLevel.GLUCOSE_LOW -> return R.color.theme_glucose_low

            GlucoseLevel.GLUCOSE_BORDERLINE_LOW -> if(altGlucoseScreensEnabled) {
                R.color.theme_glucose_low
            } else {
                R.color.theme_glucose_warn
            }

            GlucoseLevel.GLUCOSE_GOOD -> return R.color.theme_glucose_ok
            GlucoseLevel.GLUCOSE_MASKED_MODE -> return R.color.theme_glucose_ok

            GlucoseLevel.GLUCOSE_SIGNAL_SENSOR -> R.color.theme_glucose_signal_sensor
            GlucoseLevel.INDETERMINATE -> R.color.theme_glucose_na
            GlucoseLevel.NOTE -> R.color.theme_glucose_na

        }
        return colorID
    }

    /**
     * The getter reports the background colour rather than stored text. It returns the colour only
     * when the background is a StateListDrawable whose current drawable is a ColorDrawable, and 0
     * otherwise.
     */
    override fun getContentDescription(): CharSequence {
        var backgroundColor = 0
        if (background != null) {
            if (background is StateListDrawable) {
                val sld = background as StateListDrawable
                if (sld.current is ColorDrawable) {
                    backgroundColor = (sld.current as ColorDrawable).color
                }
            }
        }
        // The hex is unpadded: opaque green 0xFF00FF00 gives "#ff00ff00", and 0 gives "#0".
        return String.format("#%s", Integer.toHexString(backgroundColor))
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Extra slots are reserved past the caller's request because mergeDrawableStates writes
        // into the array's free slots. Exactly one state attribute is merged for each level.
        val drawableState = super.onCreateDrawableState(extraSpace + 7)
        mGlucoseLevelClassification?.let {
            when (it) {
                GlucoseLevel.GLUCOSE_ABOVE_RANGE ->
                    View.mergeDrawableStates(drawableState, STATE_GLUCOSE_ABOVE_TARGET)
                GlucoseLevel.GLUCOSE_HIGH ->
                    View.mergeDrawableStates(drawableState, STATE_GLUCOSE_HIGH)

                GlucoseLevel.GLUCOSE_BORDERLINE_HIGH ->
                    View.mergeDrawableStates(drawableState, STATE_GLUCOSE_WARN_HIGH)

                GlucoseLevel.GLUCOSE_BELOW_RANGE ->
                    View.mergeDrawableStates(drawableState, STATE_GLUCOSE_BELOW_TARGET)

                GlucoseLevel.GLUCOSE_LOW ->
                    View.mergeDrawableStates(drawableState, STATE_GLUCOSE_LOW)

                GlucoseLevel.GLUCOSE_BORDERLINE_LOW ->
                    View.mergeDrawableStates(drawableState, STATE_GLUCOSE_WARN_LOW)

                GlucoseLevel.GLUCOSE_GOOD ->
                    View.mergeDrawableStates(drawableState, STATE_GLUCOSE_OK)

                GlucoseLevel.GLUCOSE_MASKED_MODE -> View.mergeDrawableStates(
                    drawableState,
                    STATE_GLUCOSE_MASKED_MODE
                )
                GlucoseLevel.GLUCOSE_SIGNAL_SENSOR -> View.mergeDrawableStates(
                    drawableState,
                    STATE_GLUCOSE_SIGNAL_SENSOR
                )

                GlucoseLevel.INDETERMINATE -> View.mergeDrawableStates(
                    drawableState,
                    STATE_GLUCOSE_INDETERMINATE
                )

                GlucoseLevel.NOTE ->
                    View.mergeDrawableStates(drawableState, STATE_NOTE)

                else -> { /* do nothing */ }
            }
        }

        return drawableState
    }

    companion object {
        //region Glucose State Vars
        private val STATE_GLUCOSE_INDETERMINATE = intArrayOf(R.attr.state_glucose_none)
        private val STATE_GLUCOSE_BELOW_TARGET = intArrayOf(R.attr.state_glucose_below_target)
        private val STATE_GLUCOSE_LOW = intArrayOf(R.attr.state_glucose_low)
        private val STATE_GLUCOSE_WARN_LOW = intArrayOf(R.attr.state_glucose_danger_low)
        private val STATE_GLUCOSE_OK = intArrayOf(R.attr.state_glucose_normal)
        private val STATE_GLUCOSE_WARN_HIGH = intArrayOf(R.attr.state_glucose_danger_high)
        private val STATE_GLUCOSE_HIGH = intArrayOf(R.attr.state_glucose_high)
        private val STATE_GLUCOSE_ABOVE_TARGET = intArrayOf(R.attr.state_glucose_above_target)
        private val STATE_GLUCOSE_SIGNAL_SENSOR = intArrayOf(R.attr.state_glucose_signal_sensor)
        private val STATE_GLUCOSE_MASKED_MODE = intArrayOf(R.attr.state_glucose_masked_mode)
        private val STATE_NOTE = intArrayOf(R.attr.state_note)
        //endregion
    }

    /**
     * This only stores the flag; neither colour nor drawable state changes until
     * setGlucoseLevelClassification is called again.
     */
    fun setAltGlucoseScreensEnabled(altGlucoseScreensEnabled: Boolean) {
        this.altGlucoseScreensEnabled = altGlucoseScreensEnabled
    }

    fun setGlucoseLevelClassification(glucoseLevelClassification: GlucoseLevel) {
        mGlucoseLevelClassification = glucoseLevelClassification
        // The level name is stored as content text, though the overridden getter above returns the
        // colour string instead.
        contentDescription = "GLUCOSE LEVEL CLASSIFICATION ${glucoseLevelClassification.name}"
        // Setup the bg state
        setBackgroundColor(
            this.context.getColor(getBannerBackGroundColor())
        )
        // The refresh comes after the level is stored, so onCreateDrawableState sees the new level
        // and swaps out the previous state attribute.
        refreshDrawableState()
    }
}
