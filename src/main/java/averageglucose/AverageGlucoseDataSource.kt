package averageglucose

import com.renlalio.trident.app.views.charts.GlucoseReportConfig
import com.renlalio.trident.app.views.charts.ChartData

/**
 * Builds the average glucose report's data from the stored readings.
 */
object AverageGlucoseDataSource {
    /** The averages per slot of the day and of the period, or null when it has no readings. */
    fun buildAverageGlucoseData(config: GlucoseReportConfig): AverageGlucoseViewModel? {
        val readings = config.readings()
        if (readings.isEmpty()) return null
        val bySlot = readings.groupBy { config.markInterval.slotOf(it.timestampUTC) }
        val entries = (0 until config.markInterval.slotsPerDay).map { slot ->
            ChartData(slot.toFloat(), bySlot[slot]?.map { it.historicGlucose }?.average()?.toFloat() ?: 0f)
        }
        return AverageGlucoseViewModel(entries, readings.map { it.historicGlucose }.average())
    }
}
