package com.renlalio.trident.app.ui.startup.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

/** Directions to the Learn more screen; isFromAlarmScreen tells it which page to open. */
class LearnMoreFragmentDirections private constructor() {
    private data class ActionLearnMore(
        val isFromAlarmScreen: Boolean
    ) : NavDirections {
        override val actionId: Int = R.id.action_learnMore

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putBoolean("isFromAlarmScreen", this.isFromAlarmScreen)
                return result
            }
    }

    companion object {
        fun actionLearnMore(isFromAlarmScreen: Boolean = false): NavDirections = ActionLearnMore(isFromAlarmScreen)
    }
}
