package com.renlalio.trident.app.views.charts

import app.units2.GlucoseUnit
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * What a report is built for: the period ending at endTime, the target range (mg/dL), the display
 * unit, where the readings are stored, and the time axis marks.
 */
class GlucoseReportConfig(
    val endTime: Date,
    val days: Int,
    val targetHigh: Int,
    val targetLow: Int,
    val unit: GlucoseUnit,
    val dataManager: GlucoseReadingManager,
    val markInterval: MarkInterval
) {
    /** The period's historic readings. */
    fun readings() = dataManager.getReadingsBetween(Date(endTime.time - TimeUnit.DAYS.toMillis(days.toLong())), endTime)
}
