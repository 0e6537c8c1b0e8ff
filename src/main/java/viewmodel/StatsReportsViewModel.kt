package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renlalio.trident.app.stats.ChartDateRange
import settings.DisplaySettings

/**
 * State of the reports screen, shared by its pages: the period they show.
 */
class StatsReportsViewModel : ViewModel() {
    val daysToLoad = MutableLiveData(ChartDateRange.DaysToLoad.SEVEN)

    fun isMaskedMode(): Boolean = DisplaySettings.isMaskedMode()
}
