package model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.renlalio.trident.app.util.ImageAlignment

/**
 * One page of the apply-sensor tutorial: its picture and where it sits, its title, its text and a
 * note (empty for none); contentDescription describes the picture (null for none).
 */
data class TutorialStep(
    @DrawableRes val imageRes: Int,
    val imageAlignment: ImageAlignment,
    @StringRes val titleRes: Int,
    @StringRes val subTitleRes: Int,
    val note: String,
    val contentDescription: String? = null
)
