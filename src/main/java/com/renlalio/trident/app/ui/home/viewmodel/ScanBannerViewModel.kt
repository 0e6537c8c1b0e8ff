package com.renlalio.trident.app.ui.home.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import banner.BannerReason
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.frameworks.core.AppCore
import homebanner.BannerReading

/** The home screen's scan banner; the main view model keeps the one currently shown. */
class ScanBannerViewModel(val context: Context) : ViewModel() {

    /** What the banner shows; until a reading comes, that there is none yet. */
    var bannerReading: BannerReading = BannerReading(reason = BannerReason.ZeroReading)

    /** Shows [reading] in the banner. */
    fun updateReading(reading: GlucoseReadingEntity) {
        bannerReading = BannerReading(reading, AppCore.getSensorState()?.esaCheck ?: 0,
            SensorState.SensorError.SENSOR_NO_ERROR)
    }
}
