package com.renlalio.trident.app.startup

/** Starts the sensor service once a sensor is running. */
interface ForegroundServiceHandler {
    fun setForeground(inForeground: Boolean)
}
