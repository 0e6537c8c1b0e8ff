package banner

import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.entities.GlucoseReadingEntity

/** The reading a scan banner shows, with the reason for a banner and the sensor error, if any. */
class BannerReading(
    var reading: GlucoseReadingEntity? = null,
    var bannerReason: BannerReason = BannerReason.None,
    var sensorError: SensorState.SensorError = SensorState.SensorError.SENSOR_NO_ERROR
)
