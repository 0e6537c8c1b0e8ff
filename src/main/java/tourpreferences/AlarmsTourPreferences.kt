package tourpreferences

import com.renlalio.trident.app.startup.Bootstrapper

/** What the alarms tour has stored about itself. */
object AlarmsTourPreferences {

    private const val KEY_GLUCOSE_ALARMS_TUTORIAL_STARTED = "GLUCOSE_ALARMS_TUTORIAL_STARTED"

    fun setGlucoseAlarmsTutorialStarted(started: Boolean) {
        Bootstrapper.getSharedPreferences().edit().putBoolean(KEY_GLUCOSE_ALARMS_TUTORIAL_STARTED, started).apply()
    }
}
