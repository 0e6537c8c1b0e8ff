package com.renlalio.trident.app.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/** A NumberPicker whose wheel stops at the first and last value instead of wrapping around. */
class NonWrappingNumberPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NumberPicker(context, attrs) {

    init {
        wrapSelectorWheel = false
    }
}
