package com.renlalio.trident.app.ui.widgets.abbott

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

/** The app's button, used in dialog layouts. */
class AbbottButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatButton(context, attrs)
