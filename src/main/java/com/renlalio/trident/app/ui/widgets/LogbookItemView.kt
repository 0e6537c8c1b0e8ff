package com.renlalio.trident.app.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.renlalio.trident.app.ui.home.viewmodel.ScanBannerViewModel

/** The glucose value of a note's reading, in mg/dL, as a logbook row and the note header show it. */
class LogbookItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    fun setGlucoseLevelClassification(scanBannerViewModel: ScanBannerViewModel) {
        text = scanBannerViewModel.bannerReading.glucoseValue().takeIf { it > 0.0 }?.toInt()?.toString() ?: ""
    }
}
