/*
 * The sensor ended its session with an error: 3 a failed insertion, 5 and 6 the end of the wear
 * time, 7 and 8 a sensor to replace.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3SensorErrorEvent(val serialNumber: String, val errorCode: Int) : MSLibre3Event()
