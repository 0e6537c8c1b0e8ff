package com.renlalio.trident.app.ui.widgets.abbott

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/** The app's text view, used in dialog layouts. */
class AbbottTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs)
