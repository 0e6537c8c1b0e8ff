package alarmstour

import com.renlalio.trident.app.startup.Bootstrapper

/** The step the alarms tour is at, kept in the shared preferences. */
object AlarmsTourManager {

    enum class AlarmsTourStep {
        NavigateGlucoseAlarmsTutorial,
        NavigatePhoneSettingsTutorial,
        NavigateDoNotDisturbFragment,
        NavigateHeadPhoneAwareTutorial,
        NavigateVitaminCTutorial,
        NavigateGlucoseNonActionableTreatmentDecisions,
        NavigateGlucoseSensorDoesNotMatchTreatmentDecisions,
        NavigateGlucoseTrendArrow
    }

    private const val KEY_STEP = "ALARMS_TOUR_STEP"

    fun currentState(): AlarmsTourStep? =
        Bootstrapper.getSharedPreferences().getString(KEY_STEP, null)
            ?.let { name -> AlarmsTourStep.values().firstOrNull { it.name == name } }

    fun navigate(step: AlarmsTourStep?) {
        Bootstrapper.getSharedPreferences().edit().putString(KEY_STEP, step?.name).apply()
    }

    /** Puts the tour back at the given step; null clears it. */
    fun reset(step: AlarmsTourStep?) = navigate(step)

    fun setActiveTour(step: AlarmsTourStep?) = navigate(step)
}
