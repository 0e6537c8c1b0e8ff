/*
 * Event carrying a sensor state. Its toString builds the name, type and state text on every call,
 * so it always reflects the current sensorState. The companion exposes the class name as the
 * string Event.
 */
package com.renlalio.trident.app.core.AppCoreEvents

import com.renlalio.trident.app.core.sensor.SensorState

@Suppress("PropertyName")
class ACSensorStateChangeEvent(var sensorState: SensorState) : ACEvent() {

    companion object
    {
        val Event : String
        init {
            Event = "ACSensorStateChangeEvent"
        }
    }


    override fun toString() : String {
        var status = ""
        status += "\n \t Name: " + ACSensorStateChangeEvent::class.java.simpleName +
                " \n \tType: " + ACSensorStateChangeEvent::class.java.simpleName +
                " \n \tSensor State: " + sensorState + "\n"

        return status
    }
}
