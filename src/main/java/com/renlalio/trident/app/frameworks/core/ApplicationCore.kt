package com.renlalio.trident.app.frameworks.core

import com.renlalio.trident.app.core.sensor.SensorState

/** The app's core state as the screens read it: the sensor, recent sensors and supported pucks. */
interface ApplicationCore {
    fun getLastUsedSensors(): List<String>

    fun getSensorState(): SensorState?

    fun getReceiverID(): String

    fun getSupportedPuckGenerations(): List<Int>
}
