/*
 * A batch of historic (15-minute) readings read back from the sensor. serialNumber is null when the
 * service did not name the sensor; the device then tells which sensor type sent it.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

import com.renlalio.trident.app.frameworks.mobileservices.MSDevice
import java.util.Date

class MSLibre3HistoricalReadingEvent(
    val serialNumber: String?,
    val device: MSDevice,
    val data: List<HistoricalReading>
) : MSLibre3Event() {

    /**
     * One historic reading: its life count, time, value in mg/dL and data quality flag.
     */
    class HistoricalReading(
        val lifeCount: Int,
        val readingTime: Date,
        val valueMgDl: Double,
        val dqFlag: Int
    )
}
