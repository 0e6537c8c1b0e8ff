package model

/**
 * One page of the alarms tutorial: a raw Lottie animation (isAnimated) or a drawable, the title,
 * the text and a second text (0 when the page has none).
 */
data class AlarmTutorialItem(
    val image: Int,
    val isAnimated: Boolean,
    val title: Int,
    val subTitle: Int,
    val subTitleOne: Int
)
