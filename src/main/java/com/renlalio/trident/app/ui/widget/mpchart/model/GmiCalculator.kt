package com.renlalio.trident.app.ui.widget.mpchart.model

import com.renlalio.trident.app.entities.GlucoseReadingEntity
import java.util.Calendar

/**
 * Glucose management indicator: the A1c estimated from the mean glucose,
 * GMI (%) = 3.31 + 0.02392 x mean glucose (mg/dL), also given in mmol/mol.
 */
class GmiCalculator(private val minimumDays: Int) {

    /** True when the readings cover at least the minimum number of days. */
    fun hasEnoughData(readings: List<GlucoseReadingEntity>): Boolean {
        val calendar = Calendar.getInstance()
        return readings.map {
            calendar.time = it.timestampUTC
            calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
        }.distinct().size >= minimumDays
    }

    /** The GMI in percent and in mmol/mol; both null without readings. */
    fun calculate(readings: List<GlucoseReadingEntity>): Pair<Double?, Double?> {
        if (readings.isEmpty()) return Pair(null, null)
        val gmi = 3.31 + 0.02392 * readings.map { it.historicGlucose }.average()
        return Pair(gmi, (gmi - 2.15) * 10.929)
    }
}
