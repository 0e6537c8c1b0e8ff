package com.renlalio.trident.app.ui.home.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import app.glucose2.GlucoseLevel
import app.glucose2.GlucoseReading
import banner.BannerReason
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.frameworks.core.AppCore
import homebanner.BannerReading
import settings.DisplaySettings

/** The scan banner of the home screen or of a logbook row; the main view model keeps the one home shows. */
class ScanBannerViewModel(application: Application) : AndroidViewModel(application) {

    val context: Context
        get() = getApplication()

    /** Where the banner is shown: the home screen or a logbook row. */
    enum class Mode { HOME, LIST }

    var mode: Mode = Mode.HOME
        private set

    /** What the banner shows; until a reading comes, that there is none yet. */
    var bannerReading: BannerReading = BannerReading(reason = BannerReason.ZeroReading)

    fun setMode(mode: Mode) {
        this.mode = mode
    }

    /** Shows [reading] in the banner. */
    fun updateReading(reading: GlucoseReadingEntity) = setGlucoseReading(reading)

    fun setGlucoseReading(reading: GlucoseReadingEntity?) {
        bannerReading = reading?.let {
            BannerReading(it, AppCore.getSensorState()?.esaCheck ?: 0, SensorState.SensorError.SENSOR_NO_ERROR)
        } ?: BannerReading(reason = BannerReason.ZeroReading)
    }

    val isMaskedMode: Boolean get() = DisplaySettings.isMaskedMode()

    val glucoseLevelClassification: GlucoseLevel
        get() = if (isMaskedMode) GlucoseLevel.GLUCOSE_MASKED_MODE else GlucoseReading(bannerReading).toGlucoseRange()

    /** True when the sensor marked the reading as not to be acted on. */
    val isNonActionable: Boolean get() = !bannerReading.actionable

    /** Colour resource of the date and time shown over the banner. */
    val dateTextColor: Int get() = R.color.white
}
