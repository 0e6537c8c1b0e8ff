package com.renlalio.trident.app.core.managers

import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmNotifyEvent

/** The glucose alarm most recently notified. */
object AlarmStatusManager {
    var currentGlucoseAlarmState: AMAlarmNotifyEvent? = null
        private set

    fun setCurrentGlucoseAlarmState(event: AMAlarmNotifyEvent?) {
        currentGlucoseAlarmState = event
    }
}
