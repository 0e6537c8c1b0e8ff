/*
 * Renders and edits the signal-loss alarm settings screen. On view creation it asks the shared
 * alarm view model to load the config for args.alarmType and observes it, redrawing the tone
 * label, the DND-override switch and the main alarm switch on each emission. User toggles go back
 * through two checked-change listeners: the DND switch saves overrideDND through updateAlarm, and
 * the alarm switch calls switchStatusOn or switchStatusOff and logs an analytics property. Each
 * programmatic switch update detaches its listener first, so redraws from the observer are not
 * treated as user input. avoidDefaultSelection is shared by the observer and the enable logger to
 * decide when an enable is logged.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.lifecycle.lifecycleScope
import app.glucose2.AlarmType
import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NumberParser
import com.renlalio.trident.app.util.PermissionUtils
import com.freestylelibre3.app.es.R
import databinding.FragmentAlarmSetupSignalLossBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AlarmSetupSignalLossFragment : AlarmsBaseFragment(), AppToolbar.ToolbarListener {
    private lateinit var binding: FragmentAlarmSetupSignalLossBinding
    /**
     * Reset by each config emission (false when the alarm is enabled, true otherwise) and read by
     * logEnableAlarmStates, which consumes a false value instead of logging.
     */
    private var avoidDefaultSelection: Boolean = false


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAlarmSetupSignalLossBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.toolbarLayout.setup(
            this@AlarmSetupSignalLossFragment,
            R.string.alarm_signal_loss,
            R.drawable.ic_arrow_back
        )
        observeUi()
        binding.txtDNDOverRide.text = NumberParser.formatText(getString(R.string.dnd_override_title))

    }

    private fun initClickListeners() {
        binding.alarmSwitch.setOnCheckedChangeListener(alarmSwitchCheckedChangeListener)
        binding.dndOverrideSwitch.setOnCheckedChangeListener(dndOverrideSwitchCheckedChangeListener)
    }

    private fun logDisableAlarmStates() {
        ServiceDirectory.INSTANCE.analyticsManager.property(
            Properties.Alarms.SignalLossAlarmSwitch.key,
            (false).toString().uppercase()
        )
    }

    private fun logEnableAlarmStates() {
        // While the flag is unset, only set it and log nothing
        avoidDefaultSelection.let {
            if (it.not()) {
                avoidDefaultSelection = true
                return
            }
        }
        ServiceDirectory.INSTANCE.analyticsManager.property(
            Properties.Alarms.SignalLossAlarmSwitch.key,
            (true).toString().uppercase()
        )
    }

    private fun observeUi() {
        // Loads the config for the alarm type given in the navigation args before observing, so
        // the observer below receives the config this screen edits.
        alarmConfigurationViewModel.initCurrentAlarmConfig(args.alarmType)
        alarmConfigurationViewModel.alarmConfig.observe(viewLifecycleOwner) { alarmConfig ->
            setSoundTone(alarmConfig)
            setDndOverrideSwitch(alarmConfig)
            // enabled is nullable, and null is handled like false, so the screen shows the alarm
            // as off.
            if (alarmConfig.enabled == true) {
                // After an enabled config arrives, the next user enable toggle is not logged
                // unless a disabled emission comes first and sets the flag back to true.
                avoidDefaultSelection = false
                switchUiStatusOn()
            } else {
                avoidDefaultSelection = true
                switchUiStatusOff()
            }
        }
        // Attached after the observer is registered; the observer's redraw methods also detach and
        // reattach these same listeners.
        initClickListeners()
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the result for request code 1010 is handled; other codes only reach the superclass.
        if (requestCode == 1010) {
            // Navigation happens only if write-external-storage permission is now held, and only
            // if AlarmType.fromValue maps the argument; an unmapped value gives null and nothing
            // happens.
            if (PermissionUtils.hasWriteExternalStoragePermission(requireContext())) {
                AlarmType.fromValue(args.alarmType)
                    ?.let { alarmType ->
                        navigateToChannelSoundSettingScreen(alarmType)
                    }
            }
        }
    }

    private val alarmSwitchCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                switchStatusOn()
                logEnableAlarmStates()
            } else {
                switchStatusOff()
                logDisableAlarmStates()
            }
        }

    private fun onDndOverrideChange(isChecked: Boolean) {
        // If no config has been loaded yet, the toggle is ignored and nothing is saved.
        alarmConfigurationViewModel.alarmConfig.value?.also { curAlarmConfig ->
            lifecycleScope.launch(Dispatchers.Main) {
                curAlarmConfig.toAlarmConfigEntity().apply {
                    overrideDND = isChecked
                }.also {
                    alarmConfigurationViewModel.updateAlarm(
                        alarmConfigEntity = it,
                        tridentMainViewModel = tridentMainViewModel
                    )
                }
            }
        }
    }

    private fun setDndOverrideSwitch(alarmConfig: AlarmConfig) {
        // Detaching the listener while setting isChecked keeps this redraw from calling
        // onDndOverrideChange, which would send the same overrideDND value back through
        // updateAlarm.
        binding.dndOverrideSwitch.setOnCheckedChangeListener(null)
        // A null overrideDND shows as off.
        binding.dndOverrideSwitch.isChecked = alarmConfig.overrideDND ?: false
        binding.dndOverrideSwitch.setOnCheckedChangeListener(dndOverrideSwitchCheckedChangeListener)
        // The label, colour and analytics follow the stored value, not the tap itself, so they
        // change only when the observer delivers a new config.
        setDndOverrideSwitchText(alarmConfig.overrideDND == true)
    }

    private fun setDndOverrideSwitchText(isChecked: Boolean) {
        if (isChecked) {
            // The override property is set on every redraw, as the string TRUE here and FALSE in
            // the other branch.
            ServiceDirectory.INSTANCE.analyticsManager.property(
                Properties.Alarms.SIGNAL_LOSS_ALARM_OVERRIDE.key,
                (true).toString().uppercase()
            )
            binding.dndOverrideSwitch.text = getString(R.string.alarm_config_on)
            binding.dndOverrideSwitch.setTextColor(
                resources.getColor(
                    R.color.theme_primary_text_accent,
                    null
                )
            )
        } else {
            ServiceDirectory.INSTANCE.analyticsManager.property(
                Properties.Alarms.SIGNAL_LOSS_ALARM_OVERRIDE.key,
                (false).toString().uppercase()
            )
            binding.dndOverrideSwitch.text = getString(R.string.alarm_config_off)
            binding.dndOverrideSwitch.setTextColor(
                resources.getColor(
                    R.color.gray_medium,
                    null
                )
            )
        }
    }

    private val dndOverrideSwitchCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { _, checkedStatus ->
            onDndOverrideChange(checkedStatus)
        }

    private fun setSoundTone(curAlarmConfig: AlarmConfig) {
        val alarmToneList = resources.getStringArray(com.freestylelibre3.app.es.R.array.alarmToneList)
        // soundType 0 picks the first tone name; any other value, such as 1 or 5, shows the
        // second, so alarmToneList needs at least two entries.
        if (curAlarmConfig.soundType == 0) {
            binding.alarmToneTextView.setText(alarmToneList[0])
        } else {
            binding.alarmToneTextView.setText(alarmToneList[1])
        }
    }

    private fun switchUiStatusOff() {
        binding.run {
            alarmSwitch.setOnCheckedChangeListener(null)
            alarmSwitch.isChecked = false
            alarmSwitch.setOnCheckedChangeListener(alarmSwitchCheckedChangeListener)
            alarmSwitch.text = getString(R.string.alarm_config_off)
            alarmSwitch.setTextColor(resources.getColor(R.color.gray_medium, null))
            // The action section below the switch is shown only while the alarm is on.
            alarmSignalActionView.visibility = View.GONE
        }
    }

    private fun switchUiStatusOn() {
        binding.run {
            alarmSwitch.setOnCheckedChangeListener(null)
            alarmSwitch.isChecked = true
            alarmSwitch.setOnCheckedChangeListener(alarmSwitchCheckedChangeListener)
            alarmSwitch.text = getString(R.string.alarm_config_on)
            alarmSwitch.setTextColor(resources.getColor(R.color.theme_primary_text_accent, null))
            alarmSignalActionView.visibility = View.VISIBLE
        }
    }
}
