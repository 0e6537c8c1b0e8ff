package com.renlalio.trident.app.core.alarms.model

/**
 * One entry of the alarms-unavailable status: a condition with its failure (null when it passes),
 * or a bucket holding one flag per notification channel.
 */
sealed class AlarmUnavailableCondition {
    data class FirstTime(val startedFirstTime: Boolean) : AlarmUnavailableCondition()
    data class ActiveSensor(val failure: AlarmConditionFailure?) : AlarmUnavailableCondition()
    data class BluetoothEnabled(val failure: AlarmConditionFailure?) : AlarmUnavailableCondition()
    data class AlarmsAndRemindersEnabled(val failure: AlarmConditionFailure?) : AlarmUnavailableCondition()
    data class NotificationsOff(val failure: AlarmConditionFailure?) : AlarmUnavailableCondition()
    data class SystemSoundMuted(val failure: AlarmConditionFailure?) : AlarmUnavailableCondition()
    data class BatteryOptimizationOn(val failure: AlarmConditionFailure?) : AlarmUnavailableCondition()
    data class FixedLowOverrideDnD(val failure: AlarmConditionFailure?) : AlarmUnavailableCondition()
    data class NoCurrentReadingFiveMinutes(val failure: AlarmConditionFailure?) : AlarmUnavailableCondition()

    data class ChannelEnabled(val channelId: String, val enabled: Boolean)
    data class ChannelImportanceSetUrgent(val channelId: String, val setUrgent: Boolean)
    data class ChannelLockScreen(val channelId: String, val shown: Boolean)
    data class ChannelSoundOn(val channelId: String, val soundOn: Boolean)

    class ChannelEnabledBucket : AlarmUnavailableCondition() {
        val channels = mutableListOf<ChannelEnabled>()
        fun addChannelEnabled(channel: ChannelEnabled) { channels.add(channel) }
    }

    class ChannelImportanceSetUrgentBucket : AlarmUnavailableCondition() {
        val channels = mutableListOf<ChannelImportanceSetUrgent>()
        fun addChannelSetUrgent(channel: ChannelImportanceSetUrgent) { channels.add(channel) }
    }

    class ChannelLockScreenBucket : AlarmUnavailableCondition() {
        val channels = mutableListOf<ChannelLockScreen>()
        fun addChannelLockScreen(channel: ChannelLockScreen) { channels.add(channel) }
    }

    class ChannelSoundOnBucket : AlarmUnavailableCondition() {
        val channels = mutableListOf<ChannelSoundOn>()
        fun addChannelSound(channel: ChannelSoundOn) { channels.add(channel) }
    }
}
