/*
 * Holds the fixed, ordered list of alarm tutorial pages and exposes it to the UI through a lazily
 * initialised read-only property. Each page pairs an image resource with a flag, a heading string
 * and up to two body strings.
 */
package com.renlalio.trident.app.ui.tutorials.alarmsInfo.viewModel

import androidx.lifecycle.ViewModel
import com.freestylelibre3.app.es.R
import model.AlarmTutorialItem

class AlarmTutorialViewModel : ViewModel() {

    /**
     * Page order here is display order. The flag is true for the three raw resources and false for
     * the one drawable. Only the headphones page supplies a second body string; the others pass 0
     * in that slot.
     */
    private val alarmTutorialList = listOf(
        AlarmTutorialItem(
            R.raw.fls2_t2,
            true,
            R.string.alarms_tutorial_receive_alarms,
            R.string.alarms_tutorial_receive_alarms_msg1,
            0
        ),
        AlarmTutorialItem(
            R.drawable.svg_headphones,
            false,
            R.string.audioAlarmsTutorial_Heading,
            R.string.audioAlarmsTutorial_Subsection1,
            R.string.audioAlarmsTutorial_Subsection2
        ),
        AlarmTutorialItem(
            R.raw.fls2_t4,
            true,
            R.string.alarms_tutorial_check_settings,
            R.string.alarms_tutorial_check_settings_msg1,
            0
        ),
        AlarmTutorialItem(
            R.raw.dnd_lottie,
            true,
            R.string.dnd_title,
            R.string.dnd_message_android,
            0
        )
    )

    /**
     * NONE skips synchronisation, so the first read is expected on a single thread. Every later
     * read returns the same list instance.
     */
    val uiModel: List<AlarmTutorialItem> by lazy(LazyThreadSafetyMode.NONE) { alarmTutorialList }
}
