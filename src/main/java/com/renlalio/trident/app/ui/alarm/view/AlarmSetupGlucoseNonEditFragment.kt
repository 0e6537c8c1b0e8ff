/*
 * Shows a read-only view of a glucose alarm's setup: its name, whether it alarms below or above a
 * threshold, the threshold in the user's unit, the tone, and whether the action area is visible.
 * onCreateView inflates the binding. onViewCreated picks a default threshold from the alarm type
 * and then subscribes to the view model. Each AlarmConfig it emits overwrites the threshold before
 * the on or off branch redraws the text and reports to analytics. curThresholdValue is the shared
 * state, treated as mg/dL and converted only for display, while a separate event stream shows a
 * one-button dialog when the view model asks for the signal loss notice.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.ui.alarm.viewModel.AlarmConfigurationViewModel
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.PermissionUtils
import com.renlalio.trident.app.util.NumberParser
import com.freestylelibre3.app.es.R
import app.units2.GlucoseUnit
import java.util.Locale
import databinding.FragmentAlarmSetupGlucoseNonEditBinding
import app.glucose2.AlarmType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlarmSetupGlucoseNonEditFragment : AlarmsBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: FragmentAlarmSetupGlucoseNonEditBinding
    private var alarmType: Int = 0
    val settingsManager = SettingsManager

    /**
     * Threshold in mg/dL: set from the alarm type in onViewCreated, replaced by each config that
     * has a threshold, and read only when the value text is drawn.
     */
    private var curThresholdValue = 0.0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.toolbarLayout.setup(this, args.menuName, R.drawable.ic_arrow_back)
        binding.alarmName.text = requireContext().getText(args.menuName)
        binding.txtDNDOverRide.text = NumberParser.formatText(getString(R.string.dnd_override_title))

        alarmType = args.alarmType

        // Fixed low and low alarms default to 70 and high to 250. Any other type keeps 0.0 and
        // leaves the state label as laid out until a config supplies a threshold.
        if (alarmType == AlarmType.fixedLowGlucose.value || alarmType == AlarmType.lowGlucose.value) {
            binding.glucoseValueStateText.text = getString(R.string.alarm_config_below)
            curThresholdValue = 70.0
        } else if (alarmType == AlarmType.highGlucose.value) {
            binding.glucoseValueStateText.text = getString(R.string.alarm_config_above)
            curThresholdValue = 250.0
        }
        // Runs after the defaults are set, so a config threshold, when present, replaces them.
        observeUi()
    }

    private fun observeUi() {
        alarmConfigurationViewModel.initCurrentAlarmConfig(args.alarmType)
        alarmConfigurationViewModel.alarmConfig.observe(viewLifecycleOwner) { alarmConfig: AlarmConfig? ->
            setThresholdValue(alarmConfig!!)
            setSoundTone(alarmConfig)
            if (alarmConfig.enabled == true) {
                turnUiStatusOn()
            } else {
                turnUiStatusOff()
            }
        }
        alarmConfigurationViewModel.alarmSetupGlucoseScreenLiveEvent.observe(viewLifecycleOwner) { e: AlarmConfigurationViewModel.AlarmSetupGlucoseEvent ->
            if (e == AlarmConfigurationViewModel.AlarmSetupGlucoseEvent.ShowSignalLossAwareDialog) {
                // Acknowledges the notice in the view model before showing it. The dialog cannot
                // be cancelled, and its only button just dismisses it.
                alarmConfigurationViewModel.userAwareSignalLossAccept()
                val cntx: Context = requireContext()
                DialogUtils.showDialog(cntx) {
                    setMessage(R.string.alarm_config_signal_loss_auto_on)
                    setCancelable(false)
                    setPositiveButton(getString(R.string.ok)) { dialog: DialogInterface, button: Int -> dialog.dismiss() }
                }
            }
        }
    }

    private fun setSoundTone(alarmConfig: AlarmConfig) {
        val toneList: Array<String> = resources.getStringArray(R.array.alarmToneList)
        val soundType = alarmConfig.soundType

        if (soundType != null) {
            // Only soundType 0 picks the first tone; any other value, like null, shows the second.
            if (soundType == 0) {
                binding.alarmToneTextView.text = toneList[0]
            } else {
                binding.alarmToneTextView.text = toneList[1]
            }
        } else {
            binding.alarmToneTextView.text = toneList[1] // By default
        }
    }

    private fun setThresholdValue(alarmConfig: AlarmConfig) {
        // Truncates to a whole number, so 69.8 becomes 69.0. A null threshold keeps the current
        // value.
        alarmConfig.threshold?.toInt()?.let {
            curThresholdValue = it.toDouble()
        }
    }

    private fun setThresholdValueText() {
        // The unit is read on the IO dispatcher, and the text is then set back in lifecycleScope,
        // which runs on the main thread.
        lifecycleScope.launch {
            val glucoseUnit: GlucoseUnit? = withContext(Dispatchers.IO) { settingsManager.glucoseUnit }
            var result: String
            // mg/dL shows the integer part, so 250.0 shows as "250". Any other unit, null
            // included, converts the mg/dL value to mmol/L with one decimal.
            if (glucoseUnit == GlucoseUnit.MG_PER_DECILITER) {
                val intValue = curThresholdValue.toInt()
                result = intValue.toString()
            } else {
                val doubleValue: Double = GlucoseUnit.MMOL_PER_LITER.convertFrom(
                    curThresholdValue,
                    GlucoseUnit.MG_PER_DECILITER,
                )
                result = String.format("%.1f", doubleValue)
            }
            binding.glucoseValueTextView.text = String.format(
                Locale.getDefault(),
                "%s %s",
                result,
                AppPreferences.getUnitLabel(context, glucoseUnit),
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Storage permission granted: continue to the channel sound settings
        if (requestCode == 1010 && PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // A type value that fromValue cannot map gives null and skips navigation.
            AlarmType.fromValue(args.alarmType)?.let { navigateToChannelSoundSettingScreen(it) }
        }
    }

    private fun turnUiStatusOff() {
        val bundle = Bundle()
        // Hides the action view. Only the low and high alarms log an event, and it carries an
        // empty bundle.
        binding.alarmGlucoseActionView.visibility = View.GONE
        if (alarmType == AlarmType.fixedLowGlucose.value) {
            // no analytics event for the fixed low alarm
        } else if (alarmType == AlarmType.lowGlucose.value) {
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.AlarmsConfigurations.LowGlucoseAlarm.key, bundle)
        } else if (alarmType == AlarmType.highGlucose.value) {
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.AlarmsConfigurations.HighGlucoseAlarm.key, bundle)
        }
    }

    private fun turnUiStatusOn() {
        binding.alarmGlucoseActionView.visibility = View.VISIBLE
        // Redraws the value text from the threshold that observeUi has just stored.
        setThresholdValueText()
        // Report the alarm switch state to analytics
        if (alarmType == AlarmType.fixedLowGlucose.value) {
            // no analytics property for the fixed low alarm
        } else if (alarmType == AlarmType.lowGlucose.value) {
            // Low and high alarms record their switch property as "TRUE"; the fixed low alarm
            // records nothing.
            ServiceDirectory.INSTANCE.analyticsManager.property(Properties.Alarms.LowGlucoseAlarmSwitch.key, "TRUE")
        } else if (alarmType == AlarmType.highGlucose.value) {
            ServiceDirectory.INSTANCE.analyticsManager.property(Properties.Alarms.HighGlucoseAlarmSwitch.key, "TRUE")
        }
    }

    override fun onActionClick() {
        super.onActionClick()
    }
    override fun onNavigationClick() {
        // Handles the back arrow set on the toolbar in onViewCreated.
        onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is lateinit and created here, before onViewCreated reads it. It is not
        // attached to the container because the fragment manager adds the returned root.
        binding = FragmentAlarmSetupGlucoseNonEditBinding.inflate(inflater, container, false)
        return binding.root
    }
}
