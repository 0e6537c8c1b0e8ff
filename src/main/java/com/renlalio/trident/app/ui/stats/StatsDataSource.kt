package com.renlalio.trident.app.ui.stats

/**
 * Which stored readings a report is built from.
 */
enum class StatsDataSource {
    /** The historic (5-minute) readings of the period. */
    HISTORIC_ONLY,

    /** The historic readings plus the count of current readings the user viewed. */
    HISTORIC_AND_REALTIME_SENSOR_USAGE
}
