package com.renlalio.trident.app.util

import android.app.NotificationManager
import android.content.Context
import com.renlalio.trident.app.TridentMainApplication

/**
 * The phone's notification and sound state as the alarm checks read it. The implementation
 * answers the raw questions; the checks' own wording is derived from them here.
 */
interface Reflection {
    fun areAppNotificationsEnabled(): Boolean
    fun isDndAccessGranted(): Boolean
    fun hasDndOverrideAlarm(): Boolean
    fun hasAlarmNotOverridingDnd(): Boolean
    fun isAudioVolumeAtMinimum(): Boolean
    fun isChannelBypassingDnd(channelId: String): Boolean
    fun isChannelImportanceLow(channelId: String): Boolean
    fun isChannelImportanceNone(channelId: String): Boolean
    fun isChannelSecretOnLockscreen(channelId: String): Boolean
    fun isChannelSilent(channelId: String): Boolean

    fun areNotificationsEnabled(): Boolean = areAppNotificationsEnabled()

    fun isNotificationsAllowed(): Boolean = areAppNotificationsEnabled()

    /** A channel the user turned off entirely. */
    fun isChannelDisabled(channelId: String): Boolean = isChannelImportanceNone(channelId)

    /** A channel below high importance, so its alarms do not pop up. */
    fun isChannelNotSetUrgent(channelId: String): Boolean = isChannelImportanceLow(channelId)

    fun isChannelLockScreenHidden(channelId: String): Boolean = isChannelSecretOnLockscreen(channelId)

    fun isChannelSoundOff(channelId: String): Boolean = isChannelSilent(channelId)

    /** An alarm set to sound through Do Not Disturb needs the app to hold DND access. */
    fun isDndCheckRequired(): Boolean = hasDndOverrideAlarm()

    /** A channel whose alarms may sound through Do Not Disturb. */
    fun isSeriousChannelAllowed(channelId: String): Boolean = isChannelBypassingDnd(channelId)

    /** Alarms that do not override Do Not Disturb follow the phone's volume. */
    fun isSystemSoundCheckNeeded(): Boolean = hasAlarmNotOverridingDnd()

    fun isSystemSoundMuted(): Boolean = isAudioVolumeAtMinimum()

    fun isAudioMuted(): Boolean = isAudioVolumeAtMinimum()

    /** True while Do Not Disturb filters any notifications. */
    fun isDndOn(): Boolean {
        val notificationManager = TridentMainApplication.getAppContext()
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return notificationManager.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
    }
}
