/*
 * A status report of the sensor: its state (7 and 8 mean it is about to end), the event and error
 * data behind it, and whether the app shows it.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3PatchStatusEvent(
    val patchState: Int,
    val patchEventData: Int,
    val patchErrorData: Int,
    val display: Boolean
) : MSLibre3Event() {

    override fun toString(): String =
        "MSLibre3PatchStatusEvent(patchState=$patchState, patchEventData=$patchEventData, " +
            "patchErrorData=$patchErrorData, display=$display)"
}
