package app.units

import com.renlalio.trident.app.startup.Bootstrapper

/** The step the unit of measure tour is at, kept in the shared preferences. */
object UnitOfMeasureTourManager {

    enum class UnitOfMeasureTourStep {
        NavigateUnitOfMeasurementTutorialSelectFragment,
        NavigateUnitOfMeasurementTutorialFixedFragment,
        NavigateCarbohydratesTourFragment
    }

    private const val KEY_STEP = "UNIT_OF_MEASURE_TOUR_STEP"

    fun currentState(): UnitOfMeasureTourStep? =
        Bootstrapper.getSharedPreferences().getString(KEY_STEP, null)
            ?.let { name -> UnitOfMeasureTourStep.values().firstOrNull { it.name == name } }

    fun navigate(step: UnitOfMeasureTourStep?) {
        Bootstrapper.getSharedPreferences().edit().putString(KEY_STEP, step?.name).apply()
    }
}
