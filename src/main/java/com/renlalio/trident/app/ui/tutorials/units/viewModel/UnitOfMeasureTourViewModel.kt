/*
 * Drives a unit-of-measure tutorial: the screens observe four LiveEvent streams (carbohydrates,
 * fixed unit, select unit, entry point), while tour and startup managers handle navigation.
 * Choosing a glucose unit or opening the fixed tour resets the alarm engine on an IO coroutine.
 * The Bootstrapper reset flag is shared with that reset and decides its path.
 * loadUserUnitOfMeasure should run before saveSelectedGlucoseUnit, because the prior unit it
 * records decides whether alarm events are unsubscribed and SelectTourHidden is posted.
 */
package com.renlalio.trident.app.ui.tutorials.units.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.settings.data.SettingsManager

import app.units2.GlucoseUnit
import startup.StartUpManager
import app.units.CountryUnit
import app.units.UnitOfMeasureTourManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class UnitOfMeasureTourViewModel : ViewModel() {

    /**
     * Unit stored before the tour, set by loadUserUnitOfMeasure; null means none was stored, the
     * value was not a String, or it was never loaded.
     */
    private var userUOMInitialValue: String? = null

    private val settingsUiManager: SettingsManager by lazy {
        SettingsManager
    }

    private val startUpManager: StartUpManager = StartUpManager

    private val TAG = UnitOfMeasureTourViewModel::class.java.name


    private val _fixedUnitOfMeasureTourLiveEvent = LiveEvent<FixedUnitOfMeasureTourEvent>()
    private val _unitOfMeasureTourEntryPointLiveEvent = LiveEvent<UnitOfMeasureEntryPointEvent>()
    private val _selectUnitOfMeasureTourLiveEvent = LiveEvent<SelectUnitOfMeasureTourEvent>()

    private val libreAccountManager: LibreAccountManager = LibreAccountManager
    private val unitOfMeasureTourManager: UnitOfMeasureTourManager = UnitOfMeasureTourManager

    private val carbohydratesTourLiveEvent = LiveEvent<CarbohydratesTourEvent>()

    /**
     * Values matched by getUnitOfMeasure; any other stored value maps to MMOL_MG_CONFIG_VALUE.
     */
    private val MG_PER_DECILITER_CONFIG_KEY = "mg"
    private val MMOL_PER_LITER_CONFIG_KEY = "mmol"
    private val MMOL_MG_CONFIG_VALUE = "both"

    /**
     * Blocks its calling thread with runBlocking until the launched job ends, so it returns only
     * after the reset; both callers invoke it from an IO coroutine.
     */
    private fun resetAlarmEngine(
        checkPatchBootstrap: Boolean = false,
        userUOMInitialValue: String? = null
    ) {
        // Traced for a first-time unit choice (flag unset, checkPatchBootstrap true, no prior
        // unit): set flag, reset, unsubscribe events, post SelectTourResetStarted, reset again,
        // post SelectTourHidden.
        if (!Bootstrapper.isAlarmEngineReset()) {
            val job = GlobalScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.IO) {
                    // Set before the reset so any later call takes the else branch.
                    Bootstrapper.setAlarmEngineReset(true)

                    Bootstrapper.alarmManager.resetEngine()

                    // Only saveSelectedGlucoseUnit passes true; openFixedUnitOfMeasureTour gets a
                    // single reset and no select-tour events.
                    if (checkPatchBootstrap) {

                        "resetAlarmEngine (!Bootstrapper.isAlarmEngineReset) checkPatchBootstrap calling resetEngine() " +
                                "userUOMInitialValue $userUOMInitialValue"

                        // if no UOM existing before, then first disable events
                        if (userUOMInitialValue == null) {
                            Bootstrapper.alarmManager.unSubscribeEvents()
                        }
                        // postValue, not value, because this runs on an IO thread.
                        _selectUnitOfMeasureTourLiveEvent.postValue(SelectUnitOfMeasureTourEvent.SelectTourResetStarted)

                        // then reset engine
                        Bootstrapper.alarmManager.resetEngine()

                        if (userUOMInitialValue == null) {
                            _selectUnitOfMeasureTourLiveEvent.postValue(SelectUnitOfMeasureTourEvent.SelectTourHidden)
                        }
                    }
                }
            }
            runBlocking {
                job.join()
            }
        } else {
            val job = GlobalScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.IO) {
                    // Traced for a change of an existing unit: saveSelectedGlucoseUnit has already
                    // set the flag, so this posts SelectTourResetStarted, resets once, then posts
                    // SelectTourResetting.
                    _selectUnitOfMeasureTourLiveEvent.postValue(SelectUnitOfMeasureTourEvent.SelectTourResetStarted)
                    Bootstrapper.alarmManager.resetEngine()
                    _selectUnitOfMeasureTourLiveEvent.postValue(SelectUnitOfMeasureTourEvent.SelectTourResetting)
                }
            }
            runBlocking {
                job.join()
            }
        }
    }


    fun navigateToCarbohydratesTour() {
        unitOfMeasureTourManager.navigate(UnitOfMeasureTourManager.UnitOfMeasureTourStep.NavigateCarbohydratesTourFragment)
    }

    sealed class CarbohydratesTourEvent {
        object CarbohydratesTourFinished : CarbohydratesTourEvent()
    }

    sealed class FixedUnitOfMeasureTourEvent {
        class FixedTourReady(val unitOfMeasurementInfo: CountryUnit) : FixedUnitOfMeasureTourEvent()
        object FixedTourShown : FixedUnitOfMeasureTourEvent()
    }

    sealed class SelectUnitOfMeasureTourEvent {
        object SelectTourShown : SelectUnitOfMeasureTourEvent()
        object SelectTourIdle : SelectUnitOfMeasureTourEvent()
        object SelectTourHidden : SelectUnitOfMeasureTourEvent()
        object SelectTourResetting : SelectUnitOfMeasureTourEvent()
        object SelectTourResetStarted : SelectUnitOfMeasureTourEvent()
    }

    sealed class UnitOfMeasureEntryPointEvent {
        object EntryPointBothUnits : UnitOfMeasureEntryPointEvent()
        object EntryPointSingleUnit : UnitOfMeasureEntryPointEvent()
        object EntryPointHidden : UnitOfMeasureEntryPointEvent()
    }

    private fun getUnitOfMeasure(): String {
        // The cast throws if the stored value is null or not a String.
        val uom = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.UnitOfMeasure.toString()) as String
        // For example, "mg" gives "mg", "mmol" gives "mmol", and "both" or any unknown value gives
        // "both".
        return when (uom) {
            MG_PER_DECILITER_CONFIG_KEY -> {
                MG_PER_DECILITER_CONFIG_KEY
            }
            MMOL_PER_LITER_CONFIG_KEY -> {
                MMOL_PER_LITER_CONFIG_KEY
            }
            else -> {
                MMOL_MG_CONFIG_VALUE
            }
        }
    }

    fun getCarbohydratesTour(): LiveData<CarbohydratesTourEvent> {
        return carbohydratesTourLiveEvent
    }

    fun getFixedUnitOfMeasureTour(): LiveData<FixedUnitOfMeasureTourEvent> {
        return _fixedUnitOfMeasureTourLiveEvent
    }

    fun getSelectUnitOfMeasureTour(): LiveData<SelectUnitOfMeasureTourEvent> {
        return _selectUnitOfMeasureTourLiveEvent
    }

    fun getUnitOfMeasureTourEntryPoint(): LiveData<UnitOfMeasureEntryPointEvent> {
        return _unitOfMeasureTourEntryPointLiveEvent
    }

    fun showUnitOfMeasureEntryPoint() {
        if (getUnitOfMeasure() == MMOL_MG_CONFIG_VALUE) {
            // Assigning value requires the main thread, so this must be called from the UI.
            _unitOfMeasureTourEntryPointLiveEvent.value =
                UnitOfMeasureEntryPointEvent.EntryPointBothUnits // show the entry point tour
        } else {
            _unitOfMeasureTourEntryPointLiveEvent.value =
                UnitOfMeasureEntryPointEvent.EntryPointSingleUnit // show the single unit label
        }
    }

    fun showFixedUnitOfMeasureTour() {
        _fixedUnitOfMeasureTourLiveEvent.value = FixedUnitOfMeasureTourEvent.FixedTourShown
    }

    fun openFixedUnitOfMeasureTour() {
        unitOfMeasureTourManager.navigate(UnitOfMeasureTourManager.UnitOfMeasureTourStep.NavigateUnitOfMeasurementTutorialFixedFragment)
        // Country and unit label are read before launching, so FixedTourReady carries the values
        // from the time of the call.
        val currentUnit = CountryUnit(
            settingsUiManager.getCountry(),
            settingsUiManager.glucoseUnitLabel
        )
        GlobalScope.launch(Dispatchers.IO) {
            resetAlarmEngine(false, null)
            // Posted only after resetAlarmEngine returns, so observers see it after the engine
            // reset has finished.
            _fixedUnitOfMeasureTourLiveEvent.postValue(FixedUnitOfMeasureTourEvent.FixedTourReady(currentUnit))
        }
    }

    fun showSelectUnitOfMeasureTour() {
        _selectUnitOfMeasureTourLiveEvent.value = SelectUnitOfMeasureTourEvent.SelectTourShown
    }

    fun finishCarbohydratesTour() {
        // Refreshed first so the checks below use current account state. Glucose reading takes
        // priority over alarms, and sensor results are the fallback.
        libreAccountManager.refreshState()
        if (libreAccountManager.shouldShowGlucoseReading()) {
            startUpManager.navigate(StartUpManager.Destination.NavigateTutorialGlucoseReading)
        } else if (libreAccountManager.shouldShowAlarms()) {
            startUpManager.navigate(StartUpManager.Destination.NavigateTutorialAlarms)
        } else {
            startUpManager.navigate(StartUpManager.Destination.NavigateSensorResults)
        }
        // Set after navigating, so observers learn the tour finished once the next destination has
        // been requested.
        carbohydratesTourLiveEvent.value =
            CarbohydratesTourEvent.CarbohydratesTourFinished

    }

    fun saveSelectedGlucoseUnit(glucoseUnit: GlucoseUnit) {
        "saveSelectedGlucoseUnit called with glucoseUnit: $glucoseUnit"
        settingsUiManager.setGlucoseUnit(glucoseUnit)

        // With a prior unit, forcing the flag makes resetAlarmEngine take its else branch, which
        // keeps event subscriptions and ends with SelectTourResetting instead of SelectTourHidden.
        if (userUOMInitialValue != null) {
            Bootstrapper.setAlarmEngineReset(true)
        }

        // Copied to a local so the coroutine uses the value from the time of the call even if
        // loadUserUnitOfMeasure runs again.
        val initialValue = userUOMInitialValue
        GlobalScope.launch(Dispatchers.IO) {
            resetAlarmEngine(true, initialValue)
        }
    }

    fun navigateToUnitOfMeasurementSelect() {
        unitOfMeasureTourManager.navigate(UnitOfMeasureTourManager.UnitOfMeasureTourStep.NavigateUnitOfMeasurementTutorialSelectFragment)
    }

    fun loadUserUnitOfMeasure() {
        // as? yields null when the key is absent or holds a non-String. This key differs from the
        // one getUnitOfMeasure reads.
        userUOMInitialValue =
            AppConfig.retrieveConfigurationForKey("UserGlucoseUnit") as? String
    }
}
