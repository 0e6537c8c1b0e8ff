/*
 * Shows and edits one glucose alarm, either the low-glucose or the high-glucose one, chosen by the
 * navigation argument's alarm type. onViewCreated sets the header texts and a default threshold,
 * then calls observeUi. observeUi starts loading the stored config, observes it to refresh the
 * switches, tone label and threshold text, and only after that attaches the click listeners. User
 * changes go back out through two paths: the DND switch saves an updated entity through the view
 * model on the IO dispatcher, and the alarm switch records analytics properties.
 */
package com.renlalio.trident.app.ui.alarm.view

import app.glucose2.AlarmType
import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.database.DatabaseListener
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.Analytics
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.ui.alarm.viewModel.AlarmConfigurationViewModel
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NumberParser
import com.renlalio.trident.app.util.PermissionUtils
import com.renlalio.trident.app.util.navigateToDirections
import com.freestylelibre3.app.es.R
import databinding.ContentAlarmSetupGlucoseBinding
import app.units2.GlucoseUnit
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlarmSetupGlucoseFragment : AlarmsBaseFragment(), AppToolbar.ToolbarListener {

    private val settingsManager = SettingsManager
    /**
     * Resolved on first use, so the service directory is not touched while the fragment is being
     * constructed.
     */
    private val analyticsManager: Analytics by lazy { ServiceDirectory.INSTANCE.analyticsManager }
    private lateinit var binding: ContentAlarmSetupGlucoseBinding

    private var isLowGlucoseScreen = false
    /**
     * Gate for logEnableAlarmStates. While false, the next enable event is not logged and the flag
     * flips to true, so the one after it is logged; the config observer resets it on each
     * emission.
     */
    private var avoidAlarmEnableLogDefaultSelection = false
    /**
     * Held in mg/dL, since setThresholdValueText converts from MG_PER_DECILITER. It keeps the
     * screen default until a config supplies a threshold.
     */
    private var curThresholdValue: Double = 0.0


    /**
     * Fires for user taps only: turnUiStatusOn and turnUiStatusOff detach it before setting
     * isChecked, so programmatic updates record no analytics.
     */
    private val alarmSwitchCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { v, isChecked ->
            if (isChecked) {
                switchStatusOn()
                logEnableAlarmStates()
            } else {
                switchStatusOff()
                logDisableAlarmStates()
            }
        }

    private val dndOverrideSwitchCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            onDndOverrideChange(isChecked)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ContentAlarmSetupGlucoseBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.toolbarLayout.setup(
            this,
            args.menuName, R.drawable.ic_arrow_back
        )
        binding.topText.text = requireContext().getText(args.menuName)
        binding.txtDNDOverRide.text = NumberParser.formatText(getString(R.string.dnd_override_title))
        // Any alarm type other than low glucose is treated as the high-glucose screen.
        isLowGlucoseScreen = args.alarmType == AlarmType.lowGlucose.value
        if (isLowGlucoseScreen) {
            binding.glucoseValueStateText.text = getString(R.string.alarm_config_below)
            // Default threshold for the low screen. setThresholdValue replaces it when the
            // observed config has a non-null threshold.
            curThresholdValue = 70.0
        } else {
            binding.glucoseValueStateText.text = getString(R.string.alarm_config_above)
            curThresholdValue = 250.0
        }
        // Must run after isLowGlucoseScreen is set, because the observer's analytics and texts
        // branch on it.
        observeUi()
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

    private fun initClickListeners() {
        binding.alarmSwitch.setOnCheckedChangeListener(alarmSwitchCheckedChangeListener)
        binding.dndOverrideSwitch.setOnCheckedChangeListener(dndOverrideSwitchCheckedChangeListener)
        binding.setupAlarmAction.setOnClickListener { onSetupAlarmAction() }
        binding.alarmToneTextView.setOnClickListener {
            navigateToDirections(navController, AlarmSetupGlucoseFragmentDirections.actionAlarmGlucoseConfigurationFragmentToAlarmSetupSoundFragment(args.menuName, args.alarmType))
        }
    }

    private fun logDisableAlarmStates(){
        // Refreshes the database listener before the analytics property is written.
        DatabaseListener.refresh()
        if (isLowGlucoseScreen) {
            analyticsManager.property(Properties.Alarms.LowGlucoseAlarmSwitch.key,"FALSE")
        } else {

            analyticsManager.property(Properties.Alarms.HighGlucoseAlarmSwitch.key,"FALSE")
        }
    }

    private fun logEnableAlarmStates()        {
        // Analytics

        if (!avoidAlarmEnableLogDefaultSelection) {
            // Skip this enable event; the next one is logged
            avoidAlarmEnableLogDefaultSelection = true

        } else {
            if (isLowGlucoseScreen) {
                analyticsManager.property(Properties.Alarms.LowGlucoseAlarmSwitch.key, "TRUE")
            } else {

                analyticsManager.property(Properties.Alarms.HighGlucoseAlarmSwitch.key, "TRUE")
            }
        }
    }

    private fun observeUi() {
        alarmConfigurationViewModel.initCurrentAlarmConfig(args.alarmType)
        // Each emission rewrites the whole screen. setThresholdValue runs before turnUiStatusOn so
        // that the threshold text is built from the newly observed value.
        alarmConfigurationViewModel.alarmConfig.observe(viewLifecycleOwner, { alarmConfig ->
            setSoundTone(alarmConfig)
            setThresholdValue(alarmConfig)
            setDndOverrideSwitch(alarmConfig)
            // A null enabled value takes the off branch.
            if (alarmConfig.enabled == true) {
                avoidAlarmEnableLogDefaultSelection = false // skip logging the next enable event
                turnUiStatusOn()
            } else {
                avoidAlarmEnableLogDefaultSelection = true
                turnUiStatusOff()
            }
        })
        // Attached only after the observer is registered. Later programmatic switch updates still
        // detach and re-attach their listeners.
        initClickListeners()

        alarmConfigurationViewModel.alarmSetupGlucoseScreenLiveEvent.observe(viewLifecycleOwner) {
            when (it) {
                AlarmConfigurationViewModel.AlarmSetupGlucoseEvent.ShowSignalLossAwareDialog -> {
                    // Acceptance is reported to the view model before the dialog appears, so it
                    // does not wait on the OK tap.
                    alarmConfigurationViewModel.userAwareSignalLossAccept()

                    DialogUtils.showDialog(requireContext()) {
                        setMessage(R.string.alarm_config_signal_loss_auto_on)
                        // The dialog cannot be dismissed by back or an outside tap; only OK closes
                        // it.
                        setCancelable(false)
                        setPositiveButton(getString(R.string.ok)) { dialog, id ->
                            dialog.dismiss()
                        }

                    }
                }
            }
        }
    }

    private fun onDndOverrideChange(isChecked: Boolean) {
        // Reads the latest config the view model holds. If nothing has loaded yet, the toggle is
        // not saved.
        val alarmConfig = alarmConfigurationViewModel.alarmConfig.value

        if (alarmConfig != null) {
            // The entity conversion and the update both run on the IO dispatcher, off the main
            // thread.
            lifecycleScope.launch(Dispatchers.IO) {
                val alarmConfigEntity = alarmConfig.toAlarmConfigEntity()
                // Only the DND flag changes; every other field comes from the current config.
                alarmConfigEntity.overrideDND = isChecked

                alarmConfigurationViewModel.updateAlarm(alarmConfigEntity,tridentMainViewModel)
            }
        }
    }

    private fun onSetupAlarmAction() {
        val action = AlarmSetupGlucoseFragmentDirections.actionAlarmGlucoseConfigurationFragmentToAlarmSetupThresholdFragment(args.menuName, args.alarmType)
        navigateToDirections(navController, action)
    }

    private fun onSetupSoundAction() {
        // Without permission it requests it with code 1010, and onRequestPermissionsResult
        // completes the navigation once the permission is granted. An unknown alarm type navigates
        // nowhere.
        if (PermissionUtils.hasWriteExternalStoragePermission(requireContext())) {
            AlarmType.fromValue(args.alarmType)?.let { navigateToChannelSoundSettingScreen(it) }
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1010)
        }
    }

    private fun setDndOverrideSwitch(alarmConfig: AlarmConfig) {
        // Detached while syncing so that setting isChecked does not trigger onDndOverrideChange
        // and save the config again.
        binding.dndOverrideSwitch.setOnCheckedChangeListener(null)
        binding.dndOverrideSwitch.isChecked = alarmConfig.overrideDND ?: false
        binding.dndOverrideSwitch.setOnCheckedChangeListener(dndOverrideSwitchCheckedChangeListener)
        // Records the override state for the low or high key on every config emission, not just on
        // user changes.
        setDndOverrideSwitchText(alarmConfig.overrideDND ?: false)
    }

    private fun setDndOverrideSwitchText(isChecked: Boolean) {
        if (isChecked) {
            if (isLowGlucoseScreen) {
                ServiceDirectory.INSTANCE.analyticsManager.property(Properties.Alarms.LOW_GLUCOSE_ALARM_OVERRIDE.key, "TRUE")
            } else {
                ServiceDirectory.INSTANCE.analyticsManager.property(Properties.Alarms.HIGH_GLUCOSE_ALARM_OVERRIDE.key, "TRUE")
            }
            binding.dndOverrideSwitch.text = getString(R.string.alarm_config_on)
            binding.dndOverrideSwitch.setTextColor(resources.getColor(R.color.theme_primary_text_accent, null))
        } else {
            if (isLowGlucoseScreen) {
                ServiceDirectory.INSTANCE.analyticsManager.property(Properties.Alarms.LOW_GLUCOSE_ALARM_OVERRIDE.key, "FALSE")
            } else {
                ServiceDirectory.INSTANCE.analyticsManager.property(Properties.Alarms.HIGH_GLUCOSE_ALARM_OVERRIDE.key, "FALSE")
            }
            binding.dndOverrideSwitch.text = getString(R.string.alarm_config_off)
            binding.dndOverrideSwitch.setTextColor(resources.getColor(R.color.gray_medium, null))
        }
    }

    private fun setSoundTone(alarmConfig: AlarmConfig) {
        val soundTypes = resources.getStringArray(R.array.alarmToneList)
        val type = alarmConfig.soundType
        // Only a soundType of exactly 0 picks the first tone label. Null and any other value, for
        // example 2, pick the second.
        if (type == null || type != 0) {
            binding.alarmToneTextView.setText(soundTypes[1])
        } else {
            binding.alarmToneTextView.setText(soundTypes[0])
        }
    }

    private fun setThresholdValue(alarmConfig: AlarmConfig) {
        // Truncates to a whole number, so a stored 70.9 becomes 70.0. A null threshold leaves the
        // current value unchanged.
        val value = alarmConfig.threshold?.toInt()
        with(value) {
            if (this != null) {
                curThresholdValue = toDouble()
            }
        }
    }

    private fun setThresholdValueText() = with(binding) {
        lifecycleScope.launch {
            // Reads the unit setting on the IO dispatcher, then builds the text on the coroutine's
            // original context.
            val unit = withContext(Dispatchers.IO) { settingsManager.glucoseUnit }
            // mg/dL shows the integer, for example "250". Any other unit shows the mmol/L
            // conversion with one decimal: a converted 3.885 is shown as "3.9".
            val text =  if (unit == GlucoseUnit.MG_PER_DECILITER) {
                curThresholdValue.toInt().toString()
            } else String.format("%.1f", GlucoseUnit.MMOL_PER_LITER.convertFrom(curThresholdValue, GlucoseUnit.MG_PER_DECILITER))

            // Joins the number and the unit label with a space, for example "70 mg/dL", where the
            // label comes from AppPreferences.
            glucoseValueTextView.text = String.format(Locale.getDefault(), "%s %s",
                text,
                AppPreferences.getUnitLabel(context, unit)
            )
        }
    }

    override fun onActionClick() {
        // Explicitly delegates to the ToolbarListener implementation of onActionClick.
        super<AppToolbar.ToolbarListener>.onActionClick()
    }

    /**
     * Returns the coroutine Job that writes the threshold text. The threshold is only shown when
     * the alarm is enabled.
     */
    private fun turnUiStatusOn(): Job {
        binding.alarmSwitch.setOnCheckedChangeListener(null)
        binding.alarmSwitch.isChecked = true
        binding.alarmSwitch.setOnCheckedChangeListener(alarmSwitchCheckedChangeListener)
        binding.alarmSwitch.text = getString(R.string.alarm_config_on)
        binding.alarmSwitch.setTextColor(resources.getColor(R.color.theme_primary_text_accent, null))
        // Shows the threshold row only while the alarm is on; turnUiStatusOff hides it with GONE.
        binding.alarmGlucoseActionView.visibility = View.VISIBLE
        return setThresholdValueText()
    }

    private fun turnUiStatusOff() {
        binding.alarmSwitch.setOnCheckedChangeListener(null)
        binding.alarmSwitch.isChecked = false
        binding.alarmSwitch.setOnCheckedChangeListener(alarmSwitchCheckedChangeListener)
        binding.alarmSwitch.text = getString(R.string.alarm_config_off)
        binding.alarmSwitch.setTextColor(resources.getColor(R.color.gray_medium, null))
        binding.alarmGlucoseActionView.visibility = View.GONE
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Matches the code used in onSetupSoundAction and re-checks the permission itself rather
        // than reading grantResults.
        if (requestCode == 1010 && PermissionUtils.hasPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlarmType.fromValue(args.alarmType)?.let { navigateToChannelSoundSettingScreen(it) }
        }
    }
}
