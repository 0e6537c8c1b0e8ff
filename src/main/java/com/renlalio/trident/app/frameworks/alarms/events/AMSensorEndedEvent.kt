/*
 * The sensor's session is over. endedReason is 0 when its wear time ran out, otherwise the sensor
 * error code that ended it (3 a failed insertion, 5 and 6 the wear time, 7 and 8 a sensor to
 * replace). The sensor counts as ended early unless its wear time ran out.
 */
package com.renlalio.trident.app.frameworks.alarms.events

class AMSensorEndedEvent(
    val endedReason: Int,
    val endedEarly: Boolean = endedReason != 0 && endedReason != 5 && endedReason != 6
) : AMEvent()
