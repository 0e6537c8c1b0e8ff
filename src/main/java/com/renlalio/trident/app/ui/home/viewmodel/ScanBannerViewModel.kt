package com.renlalio.trident.app.ui.home.viewmodel

import androidx.lifecycle.ViewModel
import app.glucose2.GlucoseLevel
import app.glucose2.GlucoseReading
import banner.BannerReading
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import settings.DisplaySettings

/** The home screen's scan banner; the main view model keeps the one currently shown. */
class ScanBannerViewModel : ViewModel() {

    /** Where the banner is shown: the home screen or a logbook row. */
    enum class Mode { HOME, LIST }

    var mode: Mode = Mode.HOME
        private set

    val bannerReading = BannerReading()

    fun setMode(mode: Mode) {
        this.mode = mode
    }

    fun setGlucoseReading(reading: GlucoseReadingEntity?) {
        bannerReading.reading = reading
    }

    val isMaskedMode: Boolean get() = DisplaySettings.isMaskedMode()

    val glucoseLevelClassification: GlucoseLevel
        get() = if (isMaskedMode) GlucoseLevel.GLUCOSE_MASKED_MODE else GlucoseReading(bannerReading).classify()

    /** True when the sensor marked the reading as not to be acted on. */
    val isNonActionable: Boolean get() = bannerReading.reading?.let { it.actionable == 0 } ?: false

    /** Colour resource of the date and time shown over the banner. */
    val dateTextColor: Int get() = R.color.white
}
