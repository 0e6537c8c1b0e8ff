package com.renlalio.trident.app.frameworks.mobileservices.libre3

import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.frameworks.utils.Logger

/** The app-side checks of the sensor link that run on stored readings. */
class Libre3SensorDriver {
    private val TAG = javaClass.name

    /**
     * When a sensor ends, averages the signal strength (rssi) of the latest sensor's readings that
     * carried one and logs it. A sensor none of whose readings carried a signal strength is logged
     * as an error.
     */
    fun runAvgRssiErrorCheck() {
        val serialNumber = GlucoseReadingManager.getLatestReading()?.sensor?.serialNumber ?: return
        val rssiValues = GlucoseReadingManager.getReadingsBySerialNumber(serialNumber)
            .map { it.rssi }
            .filter { it != 0 }
        if (rssiValues.isEmpty()) {
            Logger.error(TAG, "runAvgRssiErrorCheck: no readings with rssi for sensor $serialNumber")
            return
        }
        Logger.info(TAG, "runAvgRssiErrorCheck: average rssi ${rssiValues.average()} over ${rssiValues.size} readings for sensor $serialNumber")
    }
}

val libre3SensorDriver = Libre3SensorDriver()
