package com.renlalio.trident.app.frameworks.mobileservices

/**
 * The sensor service's adaptor for a kind of sensor: it reports the sensor's events to the
 * callback the service hands it, and starts a sensor from an NFC scan.
 */
interface DeviceServiceAdaptor : ServiceAdaptor {
    /** Reports the sensor's events, errors and log lines to [callback] from now on. */
    fun init(callback: iServiceAdaptorCallback)

    /** Starts a sensor of [deviceType] (3 for this app's sensor) with [param]; returns the type's activation response. */
    fun activateDevice(deviceType: Int, param: Any): Any
}
