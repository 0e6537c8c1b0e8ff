package com.renlalio.trident.app.frameworks.alarms

import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.core.appConfig.AppConfig

/** The glucose alarm engine: checks readings against the alarm settings. */
class AlarmManager {
    /** The alarm settings the engine works with, as last loaded. */
    var alarmConfigs: List<AlarmConfig> = emptyList()
        private set

    /** Reloads the alarm settings, e.g. after the glucose unit changed. */
    fun resetEngine() {
        alarmConfigs = AppConfig.retrieveAlarmConfigAll()
    }
}
