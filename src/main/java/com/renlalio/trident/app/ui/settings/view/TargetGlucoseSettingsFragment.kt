/*
 * Lets the user pick the low and high glucose bounds for reports on two number pickers, and stores
 * them when Save is tapped. onViewCreated calls initializeUi, which sets up the toolbar and then
 * calls applyUnitSettings. That method reads the current unit, records it in isMgDl, fills the
 * pickers from a coroutine, and wires the save and reporting-limit buttons. Each picker's value is
 * an index into a pair of parallel lists: one of numbers (mg/dL, or mmol/L × 10) and one of
 * display labels. Saving runs on the IO dispatcher and then leaves the screen.
 */
package com.renlalio.trident.app.ui.settings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import app.glucose2.GlucoseSettingsProvider
import app.units2.GlucoseUnit
import databinding.ReportSettingsBinding
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment for configuring glucose reporting thresholds.
 *
 * Manages number pickers for LOW and HIGH glucose range values, supporting both
 * mg/dL and mmol/L units. When the current glucose unit is mg/dL, integer steps
 * are displayed directly; when mmol/L is selected, values are held as integers
 * scaled by 10 and converted back for display.
 *
 * The LOW picker covers 70–179 mg/dL and the HIGH picker 71–180 mg/dL.
 *
 * When the user moves one picker to or past the other, the other picker is moved
 * to the same index. Since the HIGH list starts one step above the LOW list, this
 * keeps LOW below HIGH.
 *
 * On save, values are stored in mg/dL via [GlucoseSettingsProvider].
 */
class TargetGlucoseSettingsFragment : AbbottBaseFragment(),
    AppToolbar.ToolbarListener {

    /**
     * Selects which list pair, LOW or HIGH, an index lookup searches.
     */
    private enum class RangeBound {
        High, Low
    }

    /**
     * Assigned in onCreateView; every other method reads it, so none may run before the view is
     * created.
     */
    private lateinit var binding: ReportSettingsBinding
    /**
     * Step of 1 between neighbouring mg/dL picker entries.
     */
    private val MG_PICKER_INCREASE_STEP = 1
    /**
     * Step in the scaled list, where 1 equals 0.1 mmol/L.
     */
    private val MMOL_PICKER_INCREASE_STEP_X_10 = 1

    /**
     * Decides how list numbers are read: true means raw mg/dL, false means mmol/L × 10. It must be
     * set before the lists are built, because formatRangeLabel and the index lookups read it.
     */
    private var isMgDl: Boolean = true
    /**
     * Numbers and labels share indices, so picker index i selects both lowestValueRangeNumber[i]
     * and lowestValueRangeText[i]; the two highest lists pair up the same way.
     */
    private lateinit var lowestValueRangeNumber: List<Int>
    private lateinit var lowestValueRangeText: List<String>
    private lateinit var highestValueRangeNumber: List<Int>
    private lateinit var highestValueRangeText: List<String>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching; the framework adds binding.root to the container.
        binding = ReportSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }


    /**
     * Runs in lifecycleScope, so the lists and pickers are filled after this method returns, on
     * the main thread.
     */
    private fun setupMgPickers() {
        lifecycleScope.launch {
            val lowAndHighRange = withContext(Dispatchers.IO) {
                val savedLow = GlucoseSettingsProvider.savedLowRange
                val savedHigh = GlucoseSettingsProvider.savedHighRange
                Pair(savedLow, savedHigh)
            }
            // LOW picker range: 70–179 mg/dL.
            val minMg = 70
            val maxMgLow = 179
            // The lists are assigned before setupLowPicker because that method reads them for the
            // labels, the maximum index and the starting index.
            lowestValueRangeNumber =
                GlucoseSettingsProvider.buildRange(minMg, maxMgLow, MG_PICKER_INCREASE_STEP)
            lowestValueRangeText = lowestValueRangeNumber.map { formatRangeLabel(it) }
            // The saved mg/dL value is matched exactly against the list; a value that is not in it
            // makes the lookup return -1.
            setupLowPicker(GlucoseSettingsProvider.savedLowRange)

            // HIGH picker range: 71–180 mg/dL.
            val maxMgHigh = 180
            highestValueRangeNumber =
                GlucoseSettingsProvider.buildRange(minMg + 1, maxMgHigh, MG_PICKER_INCREASE_STEP)
            highestValueRangeText = highestValueRangeNumber.map { formatRangeLabel(it) }
            setupHighPicker(GlucoseSettingsProvider.savedHighRange)
        }
    }

    /**
     * The bounds come from converting 70 and 180 mg/dL, so the mmol lists cover the same span as
     * the mg/dL lists, in 0.1 mmol/L steps.
     */
    private fun setupMmolPickers() {
        lifecycleScope.launch {
            // Picker bounds are 70 and 180 mg/dL converted to mmol/L, held as
            // integers (mmol × 10).
            val minMg = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(
                70.0,
                GlucoseUnit.MG_PER_DECILITER
            )
            // getMmolX10Value truncates, so a converted bound of, say, 3.94 mmol/L becomes 39.
            val minMmol = getMmolX10Value(minMg)

            val maxMg = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(
                180.0,
                GlucoseUnit.MG_PER_DECILITER
            )
            val maxMmol = getMmolX10Value(maxMg)
            val lowAndHighRange = withContext(Dispatchers.IO) {
                val savedLow = GlucoseSettingsProvider.savedLowRange
                val savedHigh = GlucoseSettingsProvider.savedHighRange
                Pair(savedLow, savedHigh)
            }
            // LOW ends one step below the HIGH maximum and HIGH starts one step above the LOW
            // minimum, mirroring the mg/dL layout.
            lowestValueRangeNumber =
                GlucoseSettingsProvider.buildRange(
                    minMmol,
                    maxMmol - 1,
                    MMOL_PICKER_INCREASE_STEP_X_10
                )
            lowestValueRangeText = lowestValueRangeNumber.map { formatRangeLabel(it) }
            setupLowPicker(GlucoseSettingsProvider.savedLowRange)

            highestValueRangeNumber =
                GlucoseSettingsProvider.buildRange(
                    minMmol + 1,
                    maxMmol,
                    MMOL_PICKER_INCREASE_STEP_X_10
                )
            highestValueRangeText = highestValueRangeNumber.map { formatRangeLabel(it) }
            setupHighPicker(GlucoseSettingsProvider.savedHighRange)
        }
    }

    /**
     * Linear search for the first entry equal to value in the LOW or HIGH numbers; returns -1 when
     * none matches.
     */
    private fun findRangeIndex(value: Int, type: RangeBound): Int {
        var index = -1
        when (type) {
            RangeBound.Low -> {
                for (i in lowestValueRangeNumber.indices) {
                    if (lowestValueRangeNumber[i] == value) {
                        index = i
                        break
                    }
                }
            }
            RangeBound.High -> {
                for (i in highestValueRangeNumber.indices) {
                    if (highestValueRangeNumber[i] == value) {
                        index = i
                        break
                    }
                }
            }
        }
        return index
    }

    /**
     * Converts the stored mg/dL value to mmol/L, scales it by 10 with truncation, and searches for
     * that scaled number, returning -1 if it is absent.
     */
    private fun findRangeIndexMmol(value: Int, type: RangeBound): Int {
        val valueMmol = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(
            value,
            GlucoseUnit.MG_PER_DECILITER
        )
        var index = -1
        when (type) {
            RangeBound.Low -> {
                for (i in lowestValueRangeNumber.indices) {
                    // The scaled target is recomputed on each comparison, but it does not change
                    // inside the loop.
                    if (lowestValueRangeNumber[i] == getMmolX10Value(valueMmol)) {
                        index = i
                        break
                    }
                }
            }
            RangeBound.High -> {
                for (i in highestValueRangeNumber.indices) {
                    if (highestValueRangeNumber[i] == getMmolX10Value(valueMmol)) {
                        index = i
                        break
                    }
                }
            }
        }
        return index
    }

    /**
     * Locale-aware label for a glucose boundary value.
     * mg/dL: integer string (e.g. "70"); mmol/L: one decimal place (e.g. "3.9").
     */
    private fun formatRangeLabel(value: Int): String =
        if (isMgDl) value.toString()
        else String.format(Locale.getDefault(), "%.1f", getMmolDecimalValue(value))

    /**
     * Chooses exact mg/dL matching or the mmol conversion lookup, based on isMgDl.
     */
    private fun findRangeIndexForUnit(value: Int, type: RangeBound): Int {
        return if (isMgDl) {
            findRangeIndex(value, type)
        } else {
            findRangeIndexMmol(value, type)
        }
    }

    /**
     * Stores LOW in mg/dL whatever the display unit. In mmol mode the scaled entry is turned back
     * into a decimal, converted to mg/dL and rounded to the nearest whole number; for example, 39
     * becomes 3.9 mmol/L before conversion.
     */
    private fun saveLowRange() {
        val index = binding.reportRangeLow.value
        val value =
            if (isMgDl) lowestValueRangeNumber[index] else GlucoseUnit.MG_PER_DECILITER.convertFrom(
                getMmolDecimalValue(lowestValueRangeNumber[index]), GlucoseUnit.MMOL_PER_LITER_APPROXIMATE
            ).roundToInt()
        GlucoseSettingsProvider.storeLowRange(value)
    }

    /**
     * Same path as saveLowRange, for the HIGH picker and lists.
     */
    private fun saveHighRange() {
        val index = binding.reportRangeHigh.value
        val value =
            if (isMgDl) highestValueRangeNumber[index] else GlucoseUnit.MG_PER_DECILITER.convertFrom(
                getMmolDecimalValue(highestValueRangeNumber[index]), GlucoseUnit.MMOL_PER_LITER_APPROXIMATE
            ).roundToInt()
        GlucoseSettingsProvider.storeHighRange(value)
    }

    private fun setupSaveButton() {
        binding.btnReportSettingsSave.setOnClickListener {
            lifecycleScope.launch {
                // Both stores run on the IO dispatcher, LOW before HIGH; onBackPressed runs only
                // after both have returned, back on the main dispatcher.
                withContext(Dispatchers.IO) {
                    saveLowRange()
                    saveHighRange()
                }
                onBackPressed()
            }
        }
    }

    private fun setupLowPicker(value: Int) {
        // The labels replace the raw indices 0..size-1 that the picker would otherwise show.
        binding.reportRangeLow.displayedValues = lowestValueRangeText.toTypedArray()
        binding.reportRangeLow.minValue = 0
        binding.reportRangeLow.maxValue = lowestValueRangeNumber.size - 1
        numberPickerTextSize(binding.reportRangeLow)
        binding.reportRangeLow.value = findRangeIndexForUnit(value, RangeBound.Low)
        // Any change to LOW is checked against HIGH: if LOW reaches HIGH,
        // HIGH is moved up to the same index.
        binding.reportRangeLow.setOnValueChangedListener { _, _, _ ->
            enforceHighNotBelowLow()
        }
    }

    /**
     * Mirrors setupLowPicker for the HIGH lists; the starting index comes from the saved high
     * value.
     */
    private fun setupHighPicker(value: Int) {
        binding.reportRangeHigh.displayedValues = highestValueRangeText.toTypedArray()
        binding.reportRangeHigh.minValue = 0
        binding.reportRangeHigh.maxValue = highestValueRangeNumber.size - 1
        numberPickerTextSize(binding.reportRangeHigh)
        binding.reportRangeHigh.value = findRangeIndexForUnit(value, RangeBound.High)
        // Any change to HIGH is checked against LOW: if HIGH drops to or below LOW,
        // LOW is moved down to the same index.
        binding.reportRangeHigh.setOnValueChangedListener { _, _, _ ->
            enforceLowNotAboveHigh()
        }
    }

    /**
     * Moves HIGH to the LOW index when LOW is at or above it.
     * Called whenever LOW is changed by the user.
     */
    private fun enforceHighNotBelowLow() {
        // Compares indices, not values. Because entry i of HIGH is one step above entry i of LOW,
        // equal indices still keep HIGH above LOW. Example in mg/dL: moving LOW to index 20 (90)
        // while HIGH is at 15 (86) sets HIGH to index 20, which is 91.
        val currentHigh = binding.reportRangeHigh.value
        val currentLow = binding.reportRangeLow.value
        if (currentLow >= currentHigh) {
            binding.reportRangeHigh.value = currentLow
            binding.reportRangeHigh.invalidate()
        }
    }

    /**
     * Moves LOW to the HIGH index when HIGH is at or below it.
     * Called whenever HIGH is changed by the user.
     */
    private fun enforceLowNotAboveHigh() {
        // Example in mg/dL: moving HIGH to index 5 (76) while LOW is at index 10 (80) sets LOW to
        // index 5, which is 75.
        val currentHigh = binding.reportRangeHigh.value
        if (currentHigh <= binding.reportRangeLow.value) {
            binding.reportRangeLow.value = currentHigh
            binding.reportRangeLow.invalidate()
        }
    }

    /**
     * Turns a scaled entry back into mmol/L with one decimal; for example, 39 gives 3.9. Dividing
     * a whole number by 10 already yields one decimal, so setScale leaves the digits unchanged.
     */
    private fun getMmolDecimalValue(value: Int): Double {
        return value.toBigDecimal().divide(BigDecimal.TEN, MathContext.DECIMAL64)
            .setScale(1, RoundingMode.HALF_DOWN).toDouble()
    }

    /**
     * Multiplies by 10 and drops the fraction (toInt truncates toward zero); for example, 7.25
     * gives 72, not 73.
     */
    private fun getMmolX10Value(value: Double): Int {
        return value.toBigDecimal().multiply(BigDecimal.TEN, MathContext.DECIMAL64)
            .toInt()
    }

    /**
     * isMgDl is set before the picker setup is launched, because the labels and index lookups read
     * it. MMOL_PER_LITER and its approximate form both use the scaled lists. For any other unit
     * neither picker is filled and isMgDl keeps its previous value.
     */
    private fun applyUnitSettings() {
        val unit = GlucoseSettingsProvider.glucoseUnit
        when (unit) {
            GlucoseUnit.MG_PER_DECILITER -> {
                isMgDl = true
                binding.units.text =
                    unit.getDisplayName(requireContext())
                setupMgPickers()
            }

            GlucoseUnit.MMOL_PER_LITER,
            GlucoseUnit.MMOL_PER_LITER_APPROXIMATE -> {
                isMgDl = false
                binding.units.text = unit.getDisplayName(requireContext())
                setupMmolPickers()
            }

            else -> {}
        }
        // The save and reporting-limit buttons are wired right away, while the picker lists may
        // still be filling in the launched coroutine.
        setupSaveButton()
        updateReportingLimitButton()
    }

    private fun updateReportingLimitButton() {
        // The config value is read as a String; a missing key or a non-String value gives null and
        // hides the button.
        val isSessionActive = Bootstrapper.appConfig.retrieveConfigurationForKey(
            AppConfigConstKeys.UserSettingsKeys.UserThresholds.toString()
        ) as? String
        // toBooleanStrict accepts only "true" or "false" exactly and throws
        // IllegalArgumentException for any other string. Only "true" shows the button and makes
        // its click navigate to the reporting-limit screen.
        if (isSessionActive?.toBooleanStrict() ?: false) {
            binding.btnOpenReportingLimit.visibility = View.VISIBLE
            binding.btnOpenReportingLimit.setOnClickListener {
                navigateTo(
                    navController,
                    R.id.action_ReportSettingsFragment_to_ReportingLimitFragment
                )
            }
        } else {
            binding.btnOpenReportingLimit.visibility = View.GONE
        }
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.report_settings,
            R.drawable.ic_arrow_back
        )
        applyUnitSettings()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
    }

    /**
     * A tap on the toolbar's navigation icon leaves the screen without saving.
     */
    override fun onNavigationClick() {
        onBackPressed()
    }
}
