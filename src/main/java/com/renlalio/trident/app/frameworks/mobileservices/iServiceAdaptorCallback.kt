package com.renlalio.trident.app.frameworks.mobileservices

import java.util.Date

/** What the sensor service reports back to the app: events, device errors, log lines and a device's end. */
interface iServiceAdaptorCallback {
    fun onEvent(event: MSEvent)

    fun onError(device: MSDevice, code: Int)

    fun onLog(type: MSLogType, date: Date, tag: String, message: String)

    fun onTerminate(device: MSDevice)
}
