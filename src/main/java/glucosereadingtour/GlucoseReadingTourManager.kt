package glucosereadingtour

import com.renlalio.trident.app.startup.Bootstrapper

/** The step the glucose reading tour is at, kept in the shared preferences. */
object GlucoseReadingTourManager {

    enum class GlucoseReadingTourStep {
        NavigateWelcomeTutorialFragment,
        NavigateCurrentGlucoseReading,
        NavigateContinuousGlucoseReading,
        NavigateGlucoseTrendArrow,
        NavigateGlucoseBGColorTutorialFragment,
        NavigateVitaminCTutorial,
        NavigateGlucoseSensorDoesNotMatchTreatmentDecisions,
        NavigateGlucoseNonActionableTreatmentDecisions
    }

    private const val KEY_STEP = "GLUCOSE_READING_TOUR_STEP"

    fun currentState(): GlucoseReadingTourStep? =
        Bootstrapper.getSharedPreferences().getString(KEY_STEP, null)
            ?.let { name -> GlucoseReadingTourStep.values().firstOrNull { it.name == name } }

    fun navigate(step: GlucoseReadingTourStep?) {
        Bootstrapper.getSharedPreferences().edit().putString(KEY_STEP, step?.name).apply()
    }
}
