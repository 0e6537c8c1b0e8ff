/*
 * Applies a given typeface to text when it is drawn and measured, faking bold or italic for styles
 * the paint had but the new typeface lacks.
 */
package com.renlalio.trident.app.util

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(family: String, private val newType: Typeface) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint, newType)
    }

    private fun applyTypeface(paint: Paint, typeface: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        // Keeps only the old style bits the new typeface lacks, for example old BOLD_ITALIC (3)
        // with new ITALIC (2) gives 1, so bold is faked.
        val newStyle = oldStyle and typeface.style.inv()

        if ((newStyle and Typeface.BOLD) != 0) {
            paint.isFakeBoldText = true
        }
        if ((newStyle and Typeface.ITALIC) != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}
