/*
 * Lets the user pick the threshold for a low or high glucose alarm on a number picker and saves it
 * to the alarm configuration in mg/dL. onViewCreated sets the title and prompt, then loads the
 * config, wires the buttons and builds the picker entries. The entry lists must exist before the
 * config observer runs, because the observer reads them to place the picker. mg/dL entries are
 * whole numbers, while mmol/L entries are held as integer tenths (33 stands for 3.3) and are
 * converted to and from mg/dL on load and save.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope

import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.AppPreferences
import com.freestylelibre3.app.es.R

import app.glucose2.AlarmType
import app.glucose2.GlucoseSettingsProvider

import app.units2.GlucoseUnit

import databinding.AlarmSetupThresholdBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale

import kotlin.math.abs
import kotlin.math.round

class AlarmSetupThresholdFragment : AlarmsBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Set in onCreateView; any access before that throws.
     */
    private lateinit var binding: AlarmSetupThresholdBinding
    /**
     * Only the list for the active unit is filled, by setupMgdlPickerValues or
     * setupMmolPickerValues; reading the other list throws.
     */
    private lateinit var mMgDlGlucoseValuesList: List<Int>
    private lateinit var mMmolGlucoseValuesList: List<Int>
    private var minValue: Int = 0
    private var maxValue: Int = 0
    private var incrementValue: Int = 0
    /**
     * Never changed from 0 in this class, so a picker value is also a direct index into the active
     * list.
     */
    private var pickerMinValue: Int = 0
    private var isLowGlucoseScreen: Boolean = false

    private val settingsManager = SettingsManager
    private val glucoseUnit by lazy { settingsManager.glucoseUnit }
    /**
     * A null unit is treated as mg/dL, matching the null branch in prepareThresholdList.
     */
    private val isMgdl: Boolean by lazy {
        when (glucoseUnit) {
            GlucoseUnit.MG_PER_DECILITER -> true
            GlucoseUnit.MMOL_PER_LITER_APPROXIMATE -> false
            GlucoseUnit.MMOL_PER_LITER -> false
            null -> true
        }
    }
    private var mAlarmsManager: AlarmManager? = AlarmManager.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = AlarmSetupThresholdBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.pageTitle.setText(args.menuName)
        // Throws for any alarm type other than low, high or signal loss.
        binding.topText.text = getTopTextByAlarmType(args.alarmType)
        observeUi()
    }

    private fun observeUi() {
        // Starts loading the config before the observer in prepareThresholdList attaches to
        // alarmConfig.
        alarmConfigurationViewModel.initCurrentAlarmConfig(args.alarmType)
        initListeners()
        prepareThresholdList()
    }

    //region UI Helpers

    private fun getTopTextByAlarmType(alarmType: Int): String {
        // Only the low and high branches log an analytics event as a side effect; the else branch
        // throws IllegalArgumentException rather than returning a default text.
        return when (alarmType) {
            AlarmType.lowGlucose.code -> {
                (ServiceDirectory.INSTANCE.analyticsManager).event(AnalyticsKeys.AlarmsConfigurations.LowGlucoseAlarmThreshold.key)
                requireContext().getString(R.string.alarm_config_low_msg)
            }
            AlarmType.highGlucose.code -> {
                (ServiceDirectory.INSTANCE.analyticsManager).event(AnalyticsKeys.AlarmsConfigurations.HighGlucoseAlarmThreshold.key)
                requireContext().getString(R.string.alarm_config_high_msg)
            }
            AlarmType.signalLoss.code -> {
                requireContext().getString(R.string.alarm_config_signal)
            }
            else -> {
                throw IllegalArgumentException()
            }
        }
    }

    //endregion

    //region Listeners

    private fun initListeners() {
        // Both buttons act on the picker's current value, which is set by the config observer.
        with(binding) {
            cancelAction.setOnClickListener {
                onCancelClick()
            }
            saveAction.setOnClickListener {
                onSaveClick()
            }
        }
    }

    private fun onCancelClick() {
        // Only alarm types 1 and 2 log a cancel event; any other type goes back without one.
        if (args.alarmType == 1) {
            (ServiceDirectory.INSTANCE.analyticsManager).event(AnalyticsKeys.AlarmsConfigurations.CancelLowGlucoseAlarmThreshold.key)
        } else if (args.alarmType == 2) {
            (ServiceDirectory.INSTANCE.analyticsManager).event(AnalyticsKeys.AlarmsConfigurations.CancelHighGlucoseAlarmThreshold.key)
        }
        onBackPressed()
    }

    private fun onSaveClick() {
        // Read before any save, so the position is an index into the active list (for example, 0
        // is 60 on the low mg/dL screen).
        val pickerPosition = binding.glucoseValuePicker.value
        if (isMgdl) {
            saveMgdl(pickerPosition)
        } else {
            saveMmol(pickerPosition)
        }
        if (args.alarmType == 1) {
            (ServiceDirectory.INSTANCE.analyticsManager).event(AnalyticsKeys.AlarmsConfigurations.SaveLowGlucoseAlarmThreshold.key)
        } else if (args.alarmType == 2) {
            (ServiceDirectory.INSTANCE.analyticsManager).event(AnalyticsKeys.AlarmsConfigurations.SaveHighGlucoseAlarmThreshold.key)
        }
        // Runs right away, while the launched save in saveMgdl or saveMmol may still be on the IO
        // dispatcher.
        super.onSaveClick(pickerPosition)
    }

    //endregion

    //region Displayed Entries
    private fun prepareThresholdList() {
        val glucoseValuePicker = binding.glucoseValuePicker
        numberPickerTextSize(glucoseValuePicker)
        // Must be set before the setup calls below, since they choose their ranges from it.
        isLowGlucoseScreen = args.alarmType == AlarmType.lowGlucose.code

        when (glucoseUnit) {
            GlucoseUnit.MG_PER_DECILITER -> setupMgdlPickerValues()
            GlucoseUnit.MMOL_PER_LITER_APPROXIMATE, GlucoseUnit.MMOL_PER_LITER -> setupMmolPickerValues()
            null -> setupMgdlPickerValues()
        }
        val currentAlarm = alarmConfigurationViewModel.alarmConfig
        currentAlarm.observe(viewLifecycleOwner) {
            // With no saved threshold this falls back to the lowest range value (e.g. 60 on the
            // low mg/dL screen, or its mg/dL equivalent on mmol/L screens), which equals the first entry.
            val currentThreshold = it.threshold ?: if (isMgdl) getPickerMinValue().toDouble() else
                GlucoseUnit.MG_PER_DECILITER.convertFrom(getMmolDecimalValue(getPickerMinValue()), GlucoseUnit.MMOL_PER_LITER_APPROXIMATE)
            // The observer runs again on each config emission and rebuilds the labels and
            // selection each time.
            val glucoseList = if (isMgdl) getPickerValuesMgdl() else getPickerValuesMmol()
            with(binding) {
                // The range is 0 to size - 1, so each picker value is an index into the active
                // list.
                glucoseValuePicker.minValue = pickerMinValue
                glucoseValuePicker.maxValue = glucoseList.size - 1
                glucoseValuePicker.displayedValues = glucoseList.toTypedArray()
                // findPosition returns the nearest entry when none matches the threshold exactly.
                glucoseValuePicker.value = findPosition(currentThreshold)
            }
        }

    }


    private fun saveMgdl(pickerPosition: Int) {
        // The list holds mg/dL values, so the alarm manager and the stored threshold get the same
        // number.
        val currentGlucoseValue = mMgDlGlucoseValuesList[pickerPosition].toFloat()
        mAlarmsManager?.setGlucoseValue(currentGlucoseValue)
        // With no loaded config, nothing is saved and this method does not navigate back.
        alarmConfigurationViewModel.alarmConfig.value?.let {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    val alarmConfig = it.toAlarmConfigEntity()
                    alarmConfig.threshold = currentGlucoseValue.toDouble()
                    alarmConfigurationViewModel.updateAlarm(alarmConfig, tridentMainViewModel)
                }
                // Back on the lifecycleScope dispatcher after the write, so navigation only
                // happens once the update has returned.
                onBackPressed()
            }
        }
    }

    private fun saveMmol(pickerPosition: Int) {
        // For example, position 0 on the low screen gives 33, which becomes 3.3 below.
        val currentGlucoseValue = mMmolGlucoseValuesList[pickerPosition]

        val glucoseValueProper = getMmolDecimalValue(currentGlucoseValue)
        val glucoseValueMgDl = GlucoseUnit.MG_PER_DECILITER.convertFrom(glucoseValueProper, GlucoseUnit.MMOL_PER_LITER_APPROXIMATE)

        // The alarm manager gets the mmol/L decimal, while the stored threshold is the mg/dL value
        // rounded to a whole number.
        mAlarmsManager?.setGlucoseValue(glucoseValueProper.toFloat())
        alarmConfigurationViewModel.alarmConfig.value?.let {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    val alarmConfig = it.toAlarmConfigEntity()
                    alarmConfig.threshold = round(glucoseValueMgDl)
                    alarmConfigurationViewModel.updateAlarm(alarmConfig, tridentMainViewModel)
                }
                onBackPressed()
            }
        }
    }

    private fun getPickerValuesMgdl(): MutableList<String> {
        val glucoseValuesList = mutableListOf<String>()
        for (i in mMgDlGlucoseValuesList.indices) {
            val glucoseValue = mMgDlGlucoseValuesList[i]
            // Each label is the integer followed by the mg/dL unit label.
            val glucoseString = String.format(
                Locale.getDefault(),
                "%s %s",
                glucoseValue,
                AppPreferences.getUnitLabel(context, GlucoseUnit.MG_PER_DECILITER)
            )

            glucoseValuesList.add(glucoseString)
        }
        return glucoseValuesList
    }

    private fun getPickerValuesMmol(): MutableList<String> {
        val glucoseValuesList = mutableListOf<String>()
        for (i in mMmolGlucoseValuesList.indices) {
            val glucoseValue = mMmolGlucoseValuesList[i]

            val glucoseValueProper = getMmolDecimalValue(glucoseValue)
            // %.1f with the default locale, so the decimal separator follows the device locale
            // (3.3 or 3,3).
            val glucoseString = String.format(
                Locale.getDefault(),
                "%.1f %s", glucoseValueProper,
                AppPreferences.getUnitLabel(context, GlucoseUnit.MMOL_PER_LITER)
            )

            glucoseValuesList.add(glucoseString)
        }
        return glucoseValuesList
    }

    private fun setupMgdlPickerValues() {
        // Low screen runs 60–100 in steps of 5; high screen runs 120–400 in steps of 10.
        minValue = if (isLowGlucoseScreen) 60 else 120
        maxValue = if (isLowGlucoseScreen) 100 else 400
        incrementValue = if (isLowGlucoseScreen) 5 else 10
        mMgDlGlucoseValuesList = GlucoseSettingsProvider.getValuesInRange(minValue, maxValue, incrementValue)
    }

    private fun setupMmolPickerValues() {
        // Values are in tenths: the low screen covers 3.3–5.6 and the high screen 6.7–22.2 mmol/L,
        // in steps of 0.1.
        minValue = if (isLowGlucoseScreen) 33 else 67
        maxValue = if (isLowGlucoseScreen) 56 else 222
        incrementValue = 1
        mMmolGlucoseValuesList = GlucoseSettingsProvider.getValuesInRange(minValue, maxValue, 1)
    }


    /**
     * Integer tenths divided by ten to one decimal, for example 67 becomes 6.7; the division is
     * exact, so the rounding mode has no effect.
     */
    private fun getMmolDecimalValue(glucoseValue: Int) = BigDecimal.valueOf(glucoseValue.toLong())
        .divide(BigDecimal.TEN, MathContext.DECIMAL64)
        .setScale(1, RoundingMode.HALF_DOWN)
        .toDouble()

    /**
     * BigDecimal.toInt drops the fraction, so 3.35 becomes 33 and 5.599 becomes 55 rather than
     * rounding up.
     */
    private fun getMmolX10Value(glucoseValue: Double): Int {
        return BigDecimal.valueOf(glucoseValue)
            .multiply(BigDecimal.TEN, MathContext.DECIMAL64)
            .toInt()
    }

    /**
     * Repeats the lower bounds set in the setup methods; the observer uses it as the fallback
     * threshold.
     */
    private fun getPickerMinValue(): Int {
        return if (isMgdl) {
            if (isLowGlucoseScreen) 60 else 120
        } else {
            if (isLowGlucoseScreen) 33 else 67
        }
    }

    /**
     * Example: on the low screen a threshold of 72 has no exact entry, so the nearest, 70, is
     * chosen.
     */
    private fun findMgdlPosition(value: Int): Int {
        for (i in mMgDlGlucoseValuesList.indices) {
            if (mMgDlGlucoseValuesList[i] == value) {
                return i
            }
        }
        return findNearestPosition(mMgDlGlucoseValuesList, value)
    }

    /**
     * Ties go to the lower index, since minByOrNull keeps the first minimum; for example, 125 on
     * the high screen selects 120 over 130. An empty list gives -1.
     */
    private fun findNearestPosition(values: List<Int>, value: Int): Int =
        values.indices.minByOrNull { abs(values[it] - value) } ?: -1

    private fun findMmolPosition(value: Double): Int {
        // The saved threshold is converted from mg/dL and then scaled to tenths; without an exact
        // tenths match the nearest entry is selected.
        val mmolValue = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convertFrom(value, GlucoseUnit.MG_PER_DECILITER)
        for (i in mMmolGlucoseValuesList.indices) {
            // The mmol value is scaled on every pass; it is truncated, so a converted 3.89 matches
            // 38 rather than 39.
            if (mMmolGlucoseValuesList[i] == getMmolX10Value(mmolValue)) {
                return i
            }
        }
        return findNearestPosition(mMmolGlucoseValuesList, getMmolX10Value(mmolValue))
    }

    private fun findPosition(value: Double): Int {
        return if (isMgdl) {
            // The mg/dL threshold is truncated before the comparison.
            findMgdlPosition(value.toInt())
        } else {
            // The stored threshold is always mg/dL, so the mmol path converts it before matching.
            findMmolPosition(value)
        }
    }

    //endregion

    //region Toolbar listener

    override fun onNavigationClick() {
        // Same navigation as cancel, but without the cancel analytics event.
        onBackPressed()
    }

    //endregion
}
