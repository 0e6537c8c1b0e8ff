package com.renlalio.trident.app.views.charts

/**
 * How far apart the marks of a day's time axis are, which also groups readings into the slots of
 * the column reports.
 */
enum class MarkInterval(val hours: Int) {
    MARK_EVERY_6_HOURS(6);

    /** The slot of the day a time falls in. */
    fun slotOf(time: java.util.Date): Int {
        val calendar = java.util.Calendar.getInstance()
        calendar.time = time
        return calendar.get(java.util.Calendar.HOUR_OF_DAY) / hours
    }

    val slotsPerDay: Int
        get() = 24 / hours
}
