package com.renlalio.trident.app.ui.stats

import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.stats.ChartDateRange

/**
 * The readings a report shows for its period.
 */
class StatsData(
    val chartTime: ChartDateRange,
    val historicGlucoseReadings: List<GlucoseReadingEntity>,
    val realTimeGlucoseReadingsViewCount: Int
) {
    /** True when the period holds no historic reading. */
    val isEmpty: Boolean
        get() = historicGlucoseReadings.isEmpty()

    companion object {
        /**
         * Reads the period's historic readings, and for sensor usage also how many current readings
         * were viewed in it.
         */
        fun load(source: StatsDataSource, chartTime: ChartDateRange): StatsData {
            val start = chartTime.startTime
            val end = chartTime.perceivedEndTime
            val viewCount = if (source == StatsDataSource.HISTORIC_AND_REALTIME_SENSOR_USAGE)
                GlucoseReadingManager.countReadingsWithGlucose(start, end)
            else
                0
            return StatsData(chartTime, GlucoseReadingManager.getReadingsBetween(start, end), viewCount)
        }
    }
}
