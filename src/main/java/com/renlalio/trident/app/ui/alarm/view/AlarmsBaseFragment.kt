/*
 * Shared base for the alarm setup screens. It reads the navigation arguments and a view model
 * shared across the alarms navigation graph, and it can send the user to the system notification
 * channel settings for an alarm type. It also turns the current alarm configuration on or off.
 * Switching converts the view model's current config to an entity, sets its enabled flag on the IO
 * dispatcher and passes it to the view model's update, while the calling thread waits for that
 * coroutine to finish.
 */
package com.renlalio.trident.app.ui.alarm.view

import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.navigation.navGraphViewModels
import app.glucose2.AlarmType
import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.alarm.viewModel.AlarmConfigurationViewModel
import com.renlalio.trident.app.util.AlarmSoundHelper
import com.renlalio.trident.app.util.NotificationUtils
import com.freestylelibre3.app.es.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

open class AlarmsBaseFragment: AbbottBaseFragment() {

    protected val args: AlarmSetupGlucoseFragmentArgs by navArgs()
    /**
     * Scoped to alarms_graph, so every fragment in that graph gets the same instance and sees the
     * same alarm config.
     */
    protected val alarmConfigurationViewModel: AlarmConfigurationViewModel by navGraphViewModels(R.id.alarms_graph)

    /**
     * Save alarm configuration
     */
     open fun onSaveClick(saveWhat: Any) {}

    /**
     * For high glucose, low glucose and signal loss, this starts setting the custom tone in a
     * lifecycle-bound coroutine, then opens that channel's settings without waiting for the tone
     * to be set. Any other type does nothing.
     */
    protected fun navigateToChannelSoundSettingScreen(alarmType: AlarmType) {
        when (alarmType) {
            AlarmType.highGlucose -> {
                lifecycleScope.launch {
                    AlarmSoundHelper.setCustomAlarmTone(
                        requireContext(),
                        getString(R.string.alarm_high_glucose),
                        R.raw.high_alarm_custom_tone
                    )
                }
                NotificationUtils.openChannelSettings(requireContext(), "High Glucose Notification Channel ID")
            }
            AlarmType.lowGlucose-> {
                lifecycleScope.launch {
                    AlarmSoundHelper.setCustomAlarmTone(
                        requireContext(),
                        getString(R.string.alarm_low_glucose),
                        R.raw.low_alarm_custom_tone
                    )
                }
                NotificationUtils.openChannelSettings(
                    requireContext(),
                    "Low Glucose Notification Channel ID"
                )
            }
            AlarmType.signalLoss -> {
                lifecycleScope.launch {
                    AlarmSoundHelper.setCustomAlarmTone(
                        requireContext(),
                        getString(R.string.alarm_signal_loss),
                        R.raw.signal_loss_alarm_custom_tone
                    )
                }
                NotificationUtils.openChannelSettings(
                    requireContext(),
                    "Signal Loss Notification Channel ID"
                )
            }
            else -> {}
        }
    }
    open fun switchStatusOn() {
        // When the config holds no value yet, the let is skipped and nothing is saved.
        alarmConfigurationViewModel.alarmConfig.value?.let { updateSwitchStatus(it, true) }
    }

    open fun switchStatusOff() {
        alarmConfigurationViewModel.alarmConfig.value?.let { updateSwitchStatus(it, false) }
    }

    /**
     * The entity is built on the calling thread before the coroutine starts, so the coroutine only
     * sets its flag and submits it.
     */
    private fun updateSwitchStatus(alarmConfig: AlarmConfig, status: Boolean) {
        val alarmConfigEntity = alarmConfig.toAlarmConfigEntity()
        val coroutine = GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.IO) {
                alarmConfigEntity.enabled = (status)
                // tridentMainViewModel comes from the base fragment and is passed through
                // unchanged.
                alarmConfigurationViewModel.updateAlarm(alarmConfigEntity , tridentMainViewModel)
            }
        }

        // Wait until the alarm update has finished
        runBlocking {
            // Blocks the calling thread until the launched update coroutine completes, so this
            // method returns only after updateAlarm has returned.
            coroutine.join()
        }
    }
}
