/*
 * What the home screen's glucose banner shows: a reading (its glucose value in mg/dL, life count and
 * whether it is actionable), or the reason no reading is shown, or a sensor error. A reading built
 * from the latest reading event or stored reading shows its value; any other banner only its
 * reason or error.
 */
package homebanner

import banner.BannerReason
import com.renlalio.trident.app.core.AppCoreEvents.ACCurrentReadingChangeEvent
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.entities.GlucoseReadingEntity

class BannerReading(
    reason: BannerReason = BannerReason.None,
    val actionable: Boolean = true,
    /** Minutes left in a running ESA check; 0 when none runs. */
    val esaCheck: Int = 0,
    sensorHardWareError: SensorState.SensorError = SensorState.SensorError.SENSOR_NO_ERROR,
    private val glucoseMgDl: Double = 0.0,
    val lifeCount: Int = 0
) {

    var bannerReason: BannerReason = reason

    var sensorError: SensorState.SensorError = sensorHardWareError

    /** The latest reading as the current-reading event carries it. */
    constructor(
        reading: ACCurrentReadingChangeEvent,
        esaCheck: Int,
        sensorHardWareError: SensorState.SensorError
    ) : this(
        actionable = reading.actionable,
        esaCheck = esaCheck,
        sensorHardWareError = sensorHardWareError,
        glucoseMgDl = reading.currentGlucose,
        lifeCount = reading.lifeCount
    )

    /** A stored reading; its actionable is 1 when the sensor marked it so. */
    constructor(
        reading: GlucoseReadingEntity,
        esaCheck: Int,
        sensorHardWareError: SensorState.SensorError
    ) : this(
        actionable = reading.actionable == 1,
        esaCheck = esaCheck,
        sensorHardWareError = sensorHardWareError,
        glucoseMgDl = reading.currentGlucose,
        lifeCount = reading.lifeCount
    )

    /** The reading's glucose value in mg/dL; 0.0 for a banner without a reading. */
    fun glucoseValue(): Double = glucoseMgDl

    /** Shows [reason] instead of the reading, with no sensor error. */
    fun show(reason: BannerReason) {
        bannerReason = reason
        sensorError = SensorState.SensorError.SENSOR_NO_ERROR
    }

    /** Shows [error] instead of the reading. */
    fun showSensorError(error: SensorState.SensorError) {
        bannerReason = BannerReason.None
        sensorError = error
    }
}
