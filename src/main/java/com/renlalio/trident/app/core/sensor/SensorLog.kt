package com.renlalio.trident.app.core.sensor

import com.renlalio.trident.app.frameworks.utils.Logger

/** Info line of the sensor state, built only when it is logged. */
internal fun logI(message: () -> String) = Logger.info(SensorStateManager::class.java.simpleName, message())
