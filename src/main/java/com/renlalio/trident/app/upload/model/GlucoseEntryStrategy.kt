/*
 * Builds the extended properties an upload entry carries for one sensor reading.
 */
package com.renlalio.trident.app.upload.model

import app.glucose.SensorReading
import com.google.gson.JsonObject

interface GlucoseEntryStrategy {
    fun process(reading: SensorReading): JsonObject
}
