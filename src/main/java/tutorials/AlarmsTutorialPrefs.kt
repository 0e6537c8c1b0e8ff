package tutorials

import com.renlalio.trident.app.startup.Bootstrapper

/** Whether the user has been through the alarms tutorial. */
object AlarmsTutorialPrefs {

    private const val KEY_COMPLETED = "ALARMS_TUTORIAL_COMPLETED"

    fun isCompleted(): Boolean = Bootstrapper.getSharedPreferences().getBoolean(KEY_COMPLETED, false)

    fun setCompleted(completed: Boolean) {
        Bootstrapper.getSharedPreferences().edit().putBoolean(KEY_COMPLETED, completed).apply()
    }
}
