package calculator

import com.renlalio.trident.app.entities.GlucoseReadingEntity
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Counts the 5-minute historic slots of the period that hold a reading.
 */
class DefaultSensorActivePercentTimeCalculator : SensorActivePercentTimeCalculator {
    override fun calculate(sensorReadings: List<GlucoseReadingEntity>, days: Int): Int {
        val slots = sensorReadings.map { it.timestampUTC.time / SLOT_MILLIS }.distinct().size
        val periodSlots = TimeUnit.DAYS.toMillis(days.toLong()) / SLOT_MILLIS
        return (slots * 100f / periodSlots).roundToInt().coerceAtMost(100)
    }

    private companion object {
        val SLOT_MILLIS = TimeUnit.MINUTES.toMillis(5)
    }
}
