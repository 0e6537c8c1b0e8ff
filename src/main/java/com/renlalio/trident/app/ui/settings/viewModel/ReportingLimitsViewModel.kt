/*
 * Backs a settings screen with two pickers, one for the lowest and one for the highest reporting
 * limit, each held as a pair of lists: integer values and display strings. A setup call for the
 * chosen unit fills both pairs inside viewModelScope, writes the current limits back through
 * GlucoseSettingsProvider, then hands LoadedUiState to the event the screen observes. In mmol/L
 * mode every picker integer is a count of tenths. Picker positions flow back through
 * applyLowestValue or applyHighestValue, and findIndex maps a limit to a picker position.
 */
package com.renlalio.trident.app.ui.settings.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.glucose2.GlucoseSettingsProvider
import app.units2.GlucoseUnit
import numbers.toIntValue
import com.renlalio.trident.app.ui.common.LiveEvent
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.launch

class ReportingLimitsViewModel : ViewModel() {

    /**
     * setMgDl has to run before a setup call, because the text lists are built from this flag only
     * at setup time and are not rebuilt when it changes.
     */
    private var isMgDl: Boolean = true

    /**
     * Exposes the event only as read-only LiveData, so observers cannot send states themselves.
     */
    fun getReportingLimitsUiLiveEvent(): LiveData<ReportingLimitUiState> =
        reportingLimitsUiLiveEvent

    private val reportingLimitsUiLiveEvent =
        LiveEvent<ReportingLimitUiState>()

    /**
     * Each text list matches its number list position for position; reading any of these four
     * before a setup call has assigned them throws UninitializedPropertyAccessException.
     */
    lateinit var lowestValueRangeText: List<String>
    lateinit var lowestValueRangeNumber: List<Int>

    lateinit var highestValueRangeText: List<String>
    lateinit var highestValueRangeNumber: List<Int>

    // Picker values in mmol/L mode are stored as tenths; this turns them back into a decimal value
    private fun tenthsToMmol(mgDl: Int): Double =
        BigDecimal.valueOf(mgDl.toLong())
            .divide(BigDecimal.TEN, MathContext.DECIMAL64)
            .setScale(1, RoundingMode.HALF_DOWN)
            .toDouble()

    // Turns a decimal value into tenths (truncated)
    private fun mmolToTenths(mmol: Double): Int =
        BigDecimal.valueOf(mmol)
            .multiply(BigDecimal.TEN, MathContext.DECIMAL64)
            .toInt()

    /**
     * In mg/dL mode 45 becomes "45"; in mmol/L mode 22 is read as tenths and becomes "2.2", with
     * the decimal separator taken from the default locale, so some locales show "2,2".
     */
    private fun formatForDisplay(mgDl: Int): String =
        if (isMgDl) {
            mgDl.toString()
        } else {
            String.format(Locale.getDefault(), "%.1f", tenthsToMmol(mgDl))
        }

    fun setMgDl(mgDl: Boolean) {
        isMgDl = mgDl
    }

    // setup pickers for mg/dl
    fun setupMgPickers() {
        // The lists are assigned inside the coroutine, so callers should wait for LoadedUiState
        // before indexing or searching them.
        viewModelScope.launch {

            lowestValueRangeNumber = GlucoseSettingsProvider.generateRange(40, 50, 5)
            lowestValueRangeText = lowestValueRangeNumber.map { formatForDisplay(it) }
            // Writes the limit currently held by GlucoseSettingsProvider back through its setter
            // before the screen is told it has loaded.
            GlucoseSettingsProvider.setLowestLimit(GlucoseSettingsProvider.getLowestLimit())

            highestValueRangeNumber = GlucoseSettingsProvider.generateRange(400, 500, 10)
            highestValueRangeText = highestValueRangeNumber.map { formatForDisplay(it) }
            GlucoseSettingsProvider.setHighestLimit(GlucoseSettingsProvider.getHighestLimit())

            reportingLimitsUiLiveEvent.postValue(ReportingLimitUiState.LoadedUiState)
        }
    }

    // setup pickers for mmol/L
    fun setupMmolPickers() {
        viewModelScope.launch {

            // Each bound and step starts as a fixed mg/dL figure, goes through
            // GlucoseUnit.convertFrom, then becomes tenths via mmolToTenths, which truncates: a
            // converted 2.27 becomes 22, not 23.
            val lowMin = mmolToTenths(GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(
                value = 40.0,
                GlucoseUnit.MG_PER_DECILITER
            ))
            val lowMax = mmolToTenths(GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(
                value = 50.0,
                GlucoseUnit.MG_PER_DECILITER
            ))
            val lowStep = mmolToTenths(GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(
                value = 5.0,
                GlucoseUnit.MG_PER_DECILITER
            ))

            val highMin = mmolToTenths(GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(
                value = 400.0,
                GlucoseUnit.MG_PER_DECILITER
            ))
            val highMax = mmolToTenths(GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(
                value = 500.0,
                GlucoseUnit.MG_PER_DECILITER
            ))
            val highStep = mmolToTenths(GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(
                value = 10.0,
                GlucoseUnit.MG_PER_DECILITER
            ))

            lowestValueRangeNumber = GlucoseSettingsProvider.generateRange(lowMin, lowMax, lowStep)
            lowestValueRangeText = lowestValueRangeNumber.map { formatForDisplay(it) }
            GlucoseSettingsProvider.setLowestLimit(GlucoseSettingsProvider.getLowestLimit())

            highestValueRangeNumber = GlucoseSettingsProvider.generateRangeFromBounds(highMin, highMax, highStep)
            highestValueRangeText = highestValueRangeNumber.map { formatForDisplay(it) }
            GlucoseSettingsProvider.setHighestLimit(GlucoseSettingsProvider.getHighestLimit())

            reportingLimitsUiLiveEvent.postValue(ReportingLimitUiState.LoadedUiState)
        }
    }

    /**
     * Takes a picker position, not a value; a position outside lowestValueRangeNumber throws
     * IndexOutOfBoundsException.
     */
    fun applyLowestValue(lowest: Int) {
        val mgValue = if (isMgDl) {
            lowestValueRangeNumber[lowest]
        } else {
            // The entry is tenths here, so 22 becomes 2.2 before convertFrom and toIntValue
            // produce the integer handed to setLowestLimit.
            val mmol = tenthsToMmol(lowestValueRangeNumber[lowest])
            GlucoseUnit.MG_PER_DECILITER.convertFrom(mmol, GlucoseUnit.MMOL_PER_LITER_APPROXIMATE).toIntValue()
        }
        GlucoseSettingsProvider.setLowestLimit(mgValue)
    }

    /**
     * Follows applyLowestValue for the high picker, with the same position rule and the same
     * tenths handling in mmol/L mode.
     */
    fun applyHighestValue(highest: Int) {
        val mgValue = if (isMgDl) {
            highestValueRangeNumber[highest]
        } else {
            val mmol = tenthsToMmol(highestValueRangeNumber[highest])
            GlucoseUnit.MG_PER_DECILITER.convertFrom(mmol, GlucoseUnit.MMOL_PER_LITER_APPROXIMATE).toIntValue()
        }
        GlucoseSettingsProvider.setHighestLimit(mgValue)
    }


    /**
     * Selects which of the two number lists findIndex searches.
     */
    enum class RangeBound {
        High, Low
    }

    /**
     * Returns the first position whose entry equals the limit as translated for the current unit,
     * or -1 when nothing matches, so callers must check for -1 before using it as a position.
     */
    fun findIndex(limit: Int, pickerType: RangeBound): Int =
        if (isMgDl) findMgDlIndex(limit, pickerType) else findMmolIndex(limit, pickerType)

    private fun findMgDlIndex(limit: Int, pickerType: RangeBound): Int {
        var index: Int = -1
        when (pickerType) {
            RangeBound.Low -> {
                for (i in lowestValueRangeNumber.indices) {
                    if (lowestValueRangeNumber[i] == limit) {
                        index = i
                        break
                    }
                }
            }

            RangeBound.High -> {
                for (i in highestValueRangeNumber.indices) {
                    if (highestValueRangeNumber[i] == limit) {
                        index = i
                        break
                    }
                }
            }
        }
        return index
    }

    private fun findMmolIndex(limit: Int, pickerType: RangeBound): Int {
        var index: Int = -1
        // The converted limit is truncated to tenths and only an exact match with a list entry
        // counts, so a limit falling between two entries yields -1.
        val value = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(
            value = limit.toDouble(),
            sourceUnits = GlucoseUnit.MG_PER_DECILITER)

        when (pickerType) {
            RangeBound.Low -> {
                for (i in lowestValueRangeNumber.indices) {
                    if (lowestValueRangeNumber[i] == mmolToTenths(value)) {
                        index = i
                        break
                    }
                }
            }

            RangeBound.High -> {
                for (i in highestValueRangeNumber.indices) {
                    if (highestValueRangeNumber[i] == mmolToTenths(value)) {
                        index = i
                        break
                    }
                }
            }
        }
        return index
    }

    /**
     * LoadedUiState is the only state, sent once both pickers have been filled.
     */
    sealed class ReportingLimitUiState {
        object LoadedUiState: ReportingLimitUiState()
    }
}
