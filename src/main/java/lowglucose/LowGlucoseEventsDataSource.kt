package lowglucose

import com.renlalio.trident.app.views.charts.ChartData
import com.renlalio.trident.app.views.charts.ReportConfig

/**
 * Finds the low glucose events of a period: each run of consecutive readings below the low
 * threshold is one event, placed in the slot of the day where it starts.
 */
object LowGlucoseEventsDataSource {
    fun create(config: ReportConfig): LowGlucoseEventsViewModel {
        val starts = mutableListOf<java.util.Date>()
        var inEvent = false
        for (reading in config.readings()) {
            val low = reading.historicGlucose < config.lowThreshold
            if (low && !inEvent) starts.add(reading.timestampUTC)
            inEvent = low
        }
        val bySlot = starts.groupingBy { config.markInterval.slotOf(it) }.eachCount()
        val entries = (0 until config.markInterval.slotsPerDay).map { ChartData(it.toFloat(), (bySlot[it] ?: 0).toFloat()) }
        return LowGlucoseEventsViewModel(entries, starts.size)
    }
}
