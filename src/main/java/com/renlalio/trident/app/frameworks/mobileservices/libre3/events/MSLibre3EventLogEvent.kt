/*
 * One entry of the sensor's event log: its index in the log, the event code and its error data.
 * Entries marked for display are shown in the app's event list.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3EventLogEvent(
    val serialNumber: String,
    val index: Int,
    val eventData: Int,
    val errorData: Int,
    private val display: Boolean
) : MSLibre3Event() {

    fun needsDisplay(): Boolean = display

    override fun toString(): String =
        "MSLibre3EventLogEvent(serialNumber=$serialNumber, index=$index, eventData=$eventData, " +
            "errorData=$errorData, display=$display)"
}
