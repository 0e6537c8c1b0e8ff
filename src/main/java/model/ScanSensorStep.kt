package model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.renlalio.trident.app.util.ImageAlignment

/** One page of the scan-sensor tutorial: its picture, where the picture sits, its text and a link. */
data class ScanSensorStep(
    @DrawableRes val image: Int,
    val imageAlignment: ImageAlignment,
    @StringRes val scanSensorText: Int,
    val link: String
)
