package com.renlalio.trident.app.views.charts

import java.util.Calendar

/**
 * Builds the daily patterns: the period's readings grouped by hour of the day.
 */
object DailyPatternsFactory {
    /** The hourly medians, or null when the period has no readings. */
    fun createPatternsData(config: GlucoseReportConfig): DailyPatternsViewModel? {
        val readings = config.readings()
        if (readings.isEmpty()) return null
        val calendar = Calendar.getInstance()
        val byHour = readings.groupBy {
            calendar.time = it.timestampUTC
            calendar.get(Calendar.HOUR_OF_DAY)
        }
        return DailyPatternsViewModel(byHour.keys.sorted().map { hour ->
            val values = byHour.getValue(hour).map { it.historicGlucose }.sorted()
            ChartData(hour.toFloat(), values[values.size / 2].toFloat())
        })
    }
}
