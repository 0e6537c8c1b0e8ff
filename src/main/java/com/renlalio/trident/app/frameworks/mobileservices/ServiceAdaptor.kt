package com.renlalio.trident.app.frameworks.mobileservices

import sensor.StandInSensor

/**
 * The app's link to the sensor service: looks up a paired device by its Bluetooth address and
 * ends its session. The sensor service provides the implementation.
 */
interface ServiceAdaptor {
    /** The device paired at [deviceAddress], or null when none is (or the address is null). */
    fun getDeviceHandle(deviceAddress: String?): MSDevice?

    /** Ends the session with [device] and forgets it; null does nothing. */
    fun deActivateDevice(device: MSDevice?)

    /** Holds back sensor communication, e.g. while Do Not Disturb keeps alarms from sounding. */
    fun suspend()

    /** Carries on with sensor communication after [suspend]. */
    fun resume()

    companion object {
        /** The adaptor of the sensor this app works with. */
        @JvmStatic
        fun getInstance(): DeviceServiceAdaptor = StandInSensor
    }
}
