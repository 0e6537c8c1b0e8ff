package calculator

import com.renlalio.trident.app.entities.GlucoseReadingEntity

/**
 * The share of a period, in percent, in which the sensor recorded glucose.
 */
interface SensorActivePercentTimeCalculator {
    fun calculate(sensorReadings: List<GlucoseReadingEntity>, days: Int): Int
}
