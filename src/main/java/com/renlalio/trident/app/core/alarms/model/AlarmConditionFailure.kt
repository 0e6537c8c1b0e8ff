package com.renlalio.trident.app.core.alarms.model

/**
 * Result of one alarm condition check: Success, or the first failing condition with the message
 * shown to the user and, where a settings screen is opened for it, the request code.
 */
sealed class AlarmConditionFailure {
    object Success : AlarmConditionFailure()
    data class DndAccessFailed(val requestCode: Int) : AlarmConditionFailure()
    data class BluetoothFailed(val msg: String, val requestCode: Int) : AlarmConditionFailure()
    data class NearByDevicesFailed(val msg: String, val requestCode: Int) : AlarmConditionFailure()
    data class NotificationsOff(val msg: String, val requestCode: Int) : AlarmConditionFailure()
    data class BatteryOptimizationFailed(val msg: String, val requestCode: Int) : AlarmConditionFailure()
    data class SystemSoundMuted(val msg: String) : AlarmConditionFailure()
    data class NotificationChannelFailed(val channelId: String, val msg: String) : AlarmConditionFailure()
    data class SeriousNotificationDndFailed(val channelId: String, val msg: String) : AlarmConditionFailure()
    data class SensorActiveFailed(val msg: String) : AlarmConditionFailure()
    data class SensorSignalFailed(val msg: String) : AlarmConditionFailure()
}
