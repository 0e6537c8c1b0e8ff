package com.renlalio.trident.app.core.state

import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.core.state.application.ApplicationStatus

import app.glucose2.SensorLifeState

/**
 * Sensor state is reachable both as a separate value and error and as a whole SensorState; nothing
 * here ties them together, so an implementation decides whether setting one updates the others.
 */
interface CorePreferences {
    var sensorState: SensorState.SensorStateValue

    var sensorError: SensorState.SensorError

    fun getFullSensorState(): SensorState?

    fun setFullSensorState(state: SensorState?)

    var sensorLifeState: SensorLifeState

    var appState: ApplicationStatus

    var sensorId: String?

    var remainingWarmup: Int

    var remainingWear: Int

    var bleDisconnectCount: Int

    var esaCheck: Int

    var isSensorPaired: Boolean

    var isNaiEnabled: Boolean
}
