package model

import androidx.annotation.DrawableRes

/** One page of the glucose-reading tutorial: its picture (0 for none), its title and its text. */
data class ReadingStep(
    @DrawableRes val image: Int,
    val title: String,
    val text: String
)
