package com.renlalio.trident.app.util

import android.content.SharedPreferences
import app.glucose2.AlarmType
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.repository.SensorBaseRepository

/** Facts about the sensor that the alarm checks rest on. */
object SensorEventUtil {

    /** True while a sensor is paired with the phone (an active sensor is stored). */
    fun isSensorPaired(): Boolean = SensorBaseRepository.hasActiveSensor()

    /** True when signal loss is not to be reported, i.e. the signal loss alarm is not turned on. */
    fun isSignalLossSuppressed(): Boolean =
        AppConfig.retrieveAlarmConfigForType(AlarmType.signalLoss.id)?.enabled != true

    /** True when one of the ended-sensor alarms (insert failure, replace sensor, sensor ended) has been flagged. */
    fun hasSensorBeenTerminated(prefs: SharedPreferences): Boolean = isSensorEndedDetected(prefs)

    /** True when one of the ended-sensor alarms (insert failure, replace sensor, sensor ended) has been flagged. */
    fun isSensorEndedDetected(prefs: SharedPreferences): Boolean =
        prefs.getBoolean("ALARM_INSERT_FAIL_DETECTION", false) ||
            prefs.getBoolean("ALARM_REPLACE_SENSOR_DETECTION", false) ||
            prefs.getBoolean("ALARM_SENSOR_ENDED_DETECTION", false)
}
