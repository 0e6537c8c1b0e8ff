/*
 * Gathers the notification helpers used by the alarm and reminder flows: checks of accessibility,
 * audio, Do Not Disturb and per-channel state, spoken glucose text, settings and launch intents,
 * and reminder notifications. Posted glucose alarms are tracked as a string set of serialized
 * GlucoseNotificationType values in the Bootstrapper shared preferences.
 * getAppLaunchIntentForNotification adds to that set, or sets the signal-loss flag for
 * SENSOR_ENDED; removePostedChannel drops one entry, and dismissPostedNotifications consumes the
 * whole set. A second store, the storage service preferences, passes a destination id from the
 * launch intent builder to getDestinationForNotification, which reads it once and clears it. Alarm
 * checks read per-type configuration from AppConfig and treat a missing config as disabled.
 */
package com.renlalio.trident.app.util

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.accessibility.AccessibilityManager
import androidx.core.app.NotificationCompat
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.services.MediaSoundManager
import com.renlalio.trident.app.services.notificationReceivers.NotificationDismissActionReceiver
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.freestylelibre3.app.es.R
import app.glucose2.AlarmType
import app.glucose2.Trend
import app.sensor.SensorApplyStageStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NotificationUtils : Reflection {
    /**
     * True only when at least one spoken-feedback accessibility service is enabled and touch
     * exploration is on. A missing AccessibilityManager or an empty service list gives false.
     */
    private fun isScreenReaderEnabled(): Boolean {
        val accessibilityManager = application.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
        val accessibilityEnabled = accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
        if (accessibilityEnabled.isNullOrEmpty()) {
            return false
        }

        return accessibilityManager?.isTouchExplorationEnabled ?: false
    }

    /**
     * Reads the posted glucose set and deletes it from preferences before returning it, so a later
     * call sees null until channels are posted again. An absent or empty set is returned without
     * touching preferences. commit writes synchronously, so the key is gone before callers act on
     * the returned set.
     */
    private fun consumePostedGlucoseChannels(): Set<String>? {
        val glucoseChannels = preferences.getStringSet(EXTRA_NOTIFICATION_PREF_KEY_CURRENT_POSTED_GLUCOSE_CHANNELS, null)
        if (glucoseChannels.isNullOrEmpty()) {
            return glucoseChannels
        }
        // Reset so we don't dismiss the same alarms twice
        preferences.edit().remove(EXTRA_NOTIFICATION_PREF_KEY_CURRENT_POSTED_GLUCOSE_CHANNELS).commit()
        return glucoseChannels
    }

    /**
     * Maps each Trend to a format string. formatSpokenGlucose fills it with two string arguments,
     * the formatted value and a spoken unit.
     */
    private fun getTrendDescription(trendGraphPoint: Trend) : String {
        return when(trendGraphPoint) {
            Trend.RISING_QUICKLY -> application.getString(R.string.resultWithTrendRisingQuickly)
            Trend.RISING -> application.getString(R.string.resultWithTrendRising)
            Trend.STABLE -> application.getString(R.string.resultWithTrendStable)
            Trend.FALLING -> application.getString(R.string.resultWithTrendFalling)
            Trend.FALLING_QUICKLY -> application.getString(R.string.resultWithTrendFallingQuickly)
            Trend.NOT_DETERMINED -> application.getString(R.string.resultWithTrendNotDetermined)
        }
    }

    /**
     * With a screen reader on, "HI" and "LO" become their spoken strings and any other text passes
     * through. Without a screen reader the input is returned unchanged.
     */
    fun getSpokenHiLo(hiLoString: String): String {
        return if (isScreenReaderEnabled()) {
            when (hiLoString) {
                "HI" -> application.getString(R.string.spokenHi)
                "LO" -> application.getString(R.string.spokenLo)
                else -> hiLoString
            }
        } else {
            hiLoString
        }
    }
    /**
     * Builds the glucose text for a notification. With a screen reader on, the trend description
     * is filled with the value and a spoken unit, and the result is null when Trend.fromValue
     * finds no trend for currentGlucose. Otherwise the text is the value, the units label and,
     * when a trend exists, its arrow. For example, value "112" with label U and no trend gives
     * "112 U".
     */
    fun formatSpokenGlucose(currentGlucose: Int, formattedGlucoseValue: String): String? {
        return if (isScreenReaderEnabled()) {
            // Compares the displayed units label with the mg/dL string, so any label that differs
            // gets the mmol/L spoken unit.
            if (TextUtils.equals(AppPreferences.getUnitsLabel(application, SettingsManager.glucoseUnit), application.getString(R.string.mgdl))) {
                Trend.fromValue(currentGlucose)?.let { trend ->
                    String.format(
                        getTrendDescription(
                            trendGraphPoint = trend
                        ),
                        formattedGlucoseValue,
                        application.getString(R.string.spokenMgDl)
                    )
                }
            } else {
                Trend.fromValue(currentGlucose)?.let { trend ->
                    String.format(
                        getTrendDescription(
                            trendGraphPoint = trend
                        ),
                        formattedGlucoseValue,
                        application.getString(R.string.spokenMmolL)
                    )
                }
            }
        } else {
            val pUnits = AppPreferences.getUnitsLabel(application, SettingsManager.glucoseUnit)
            // The second let also runs when the arrow is null, so a missing trend still yields
            // text here rather than null.
            Trend.fromValue(currentGlucose)?.let { trend ->
                GlucoseReadingTextFormatter.getTrendArrow(trend)
            }.let { visualTrendArrow ->
                if (visualTrendArrow == null) "$formattedGlucoseValue $pUnits" else "$formattedGlucoseValue $pUnits $visualTrendArrow"
            }
        }
    }

    /**
     * Opens the system settings page for one channel of this app. FLAG_ACTIVITY_NEW_TASK lets the
     * call work from a non-activity context, and CLEAR_TASK starts that settings task fresh.
     */
    fun openChannelSettings(context: Context, channelId: String) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, application.packageName)
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }

    /**
     * Works like openChannelSettings but opens the app-wide page. It always starts from the
     * application context, which requires NEW_TASK.
     */
    fun openAppNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, application.packageName)
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        application.startActivity(intent)
    }

    /**
     * Key of the string set of posted glucose alarms. Each entry is a GlucoseNotificationType
     * serializedValue stored as text.
     */
    private const val EXTRA_NOTIFICATION_PREF_KEY_CURRENT_POSTED_GLUCOSE_CHANNELS = "EXTRA_NOTIFICATION_PREF_KEY_CURRENT_POSTED_GLUCOSE_CHANNELS"

    /**
     * Removes one type from the posted set and returns true only if it was present. The stored set
     * is copied first, because a set returned by getStringSet must not be modified. With no stored
     * set, null is written back, which SharedPreferences treats as removing the key.
     */
    fun removePostedChannel(glucoseNotificationType: GlucoseNotificationType) : Boolean {
        val alarmTypeId = glucoseNotificationType.serializedValue.toString()
        val postedGlucoseChannels = preferences.getStringSet(EXTRA_NOTIFICATION_PREF_KEY_CURRENT_POSTED_GLUCOSE_CHANNELS, null)?.toMutableSet()
        val response = postedGlucoseChannels?.remove(alarmTypeId)

        preferences.edit().putStringSet(EXTRA_NOTIFICATION_PREF_KEY_CURRENT_POSTED_GLUCOSE_CHANNELS, postedGlucoseChannels).commit()
        return response ?: false
    }

    /**
     * Key of a boolean recording that a SENSOR_ENDED launch intent was built. An absent key reads
     * as false.
     */
    private const val EXTRA_PREF_KEY_POSTED_SIGNAL_LOSS_APPENDED_NOTIFICATIONS = "EXTRA_PREF_KEY_POSTED_SIGNAL_LOSS_APPENDED_NOTIFICATIONS"

    fun clearSignalLossAppendedFlag() {
        preferences.edit().putBoolean(EXTRA_PREF_KEY_POSTED_SIGNAL_LOSS_APPENDED_NOTIFICATIONS, false).commit()
    }

    fun setSignalLossAppendedFlag() {
        preferences.edit().putBoolean(EXTRA_PREF_KEY_POSTED_SIGNAL_LOSS_APPENDED_NOTIFICATIONS, true).commit()
    }

    fun isSignalLossAppended(): Boolean {
        return preferences.getBoolean(EXTRA_PREF_KEY_POSTED_SIGNAL_LOSS_APPENDED_NOTIFICATIONS, false)
    }

    /**
     * True when any of the fixed low, low, high or signal loss alarms is enabled. A type with no
     * config counts as disabled, and the checks stop at the first enabled one.
     */
    fun isAnyAlarmEnabled(): Boolean {
        return AppConfig.retrieveAlarmConfigForType(AlarmType.fixedLowGlucose.key())?.enabled ?: false ||
                AppConfig.retrieveAlarmConfigForType(AlarmType.lowGlucose.key())?.enabled ?: false ||
                AppConfig.retrieveAlarmConfigForType(AlarmType.highGlucose.key())?.enabled ?: false ||
                AppConfig.retrieveAlarmConfigForType(AlarmType.signalLoss.key())?.enabled ?: false

    }

    fun isNoAlarmEnabled() = !isAnyAlarmEnabled()

    /**
     * A missing NotificationManager reports notifications as disabled.
     */
    override fun areAppNotificationsEnabled(): Boolean {
        val notificationManagerCompat = application.getSystemService(android.app.NotificationManager::class.java)
        return notificationManagerCompat?.areNotificationsEnabled() ?: false
    }

    /**
     * Whether the app may change Do Not Disturb policy. isAlarmsUnavailableDnd relies on this
     * result.
     */
    override fun isDndAccessGranted(): Boolean {
        val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return notificationManager.isNotificationPolicyAccessGranted
    }

    fun isFixedLowAlarmEnabled(): Boolean {
        return AppConfig.retrieveAlarmConfigForType(AlarmType.fixedLowGlucose.key())?.enabled ?: false
    }

    /**
     * True only when the fixed low alarm is both enabled and set to override DND. A missing config
     * gives false.
     */
    fun isFixedLowAlarmOverridingDnd(): Boolean {
        val fixedLowAlarm = AppConfig.retrieveAlarmConfigForType(AlarmType.fixedLowGlucose.key())
        return fixedLowAlarm?.enabled ?: false && fixedLowAlarm?.overrideDND ?: false
    }

    /**
     * Checks fixed low, low, high and signal loss in that order and returns true at the first
     * alarm that is enabled and overrides DND. Elvis binds tighter than &&, so each test reads as
     * (enabled ?: false) && (overrideDND ?: false).
     */
    override fun hasDndOverrideAlarm(): Boolean {
        val fixedLowAlarm = AppConfig.retrieveAlarmConfigForType(AlarmType.fixedLowGlucose.key())
        if (fixedLowAlarm?.enabled ?: false &&
                fixedLowAlarm?.overrideDND ?: false) return true
        val lowAlarm = AppConfig.retrieveAlarmConfigForType(AlarmType.lowGlucose.key())
        if (lowAlarm?.enabled ?: false &&
            lowAlarm?.overrideDND ?: false) return true
        val highAlarm = AppConfig.retrieveAlarmConfigForType(AlarmType.highGlucose.key())
        if (highAlarm?.enabled ?: false &&
            highAlarm?.overrideDND ?: false) return true
        val signalLossAlarm = AppConfig.retrieveAlarmConfigForType(AlarmType.signalLoss.key())
        if (signalLossAlarm?.enabled ?: false &&
            signalLossAlarm?.overrideDND ?: false) return true
        return false
    }

    /**
     * Counterpart of hasDndOverrideAlarm: returns true at the first enabled alarm whose
     * overrideDND is false or null. Both methods can be true at once, for example when fixed low
     * overrides DND and high does not.
     */
    override fun hasAlarmNotOverridingDnd(): Boolean {
        val fixedLowAlarm = AppConfig.retrieveAlarmConfigForType(AlarmType.fixedLowGlucose.key())
        if (fixedLowAlarm?.enabled ?: false &&
            fixedLowAlarm?.overrideDND != true) return true
        val lowAlarm = AppConfig.retrieveAlarmConfigForType(AlarmType.lowGlucose.key())
        if (lowAlarm?.enabled ?: false &&
            lowAlarm?.overrideDND != true) return true
        val highAlarm = AppConfig.retrieveAlarmConfigForType(AlarmType.highGlucose.key())
        if (highAlarm?.enabled ?: false &&
            highAlarm?.overrideDND != true) return true
        val signalLossAlarm = AppConfig.retrieveAlarmConfigForType(AlarmType.signalLoss.key())
        if (signalLossAlarm?.enabled ?: false &&
            signalLossAlarm?.overrideDND != true) return true
        return false
    }

    /**
     * Compares the media stream volume with its minimum. The minimum comes from getStreamMinVolume
     * on API 28 and up and is taken as 0 below that. Without an AudioManager the volume reads as
     * 0, so the result is true. With a minimum of 0, a volume of 3 gives false.
     */
    override fun isAudioVolumeAtMinimum(): Boolean {
        val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val audioMinVolume: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && audioManager != null) {
            audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            0
        }
        return ((audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0) <= audioMinVolume)
    }

    override fun isChannelBypassingDnd(channelId: String): Boolean {
        val notificationManagerCompat = application.getSystemService(android.app.NotificationManager::class.java)
        return notificationManagerCompat?.getNotificationChannel(channelId)?.canBypassDnd() ?: false
    }

    /**
     * Only IMPORTANCE_HIGH and above pass, so DEFAULT and lower count as low. An unknown channel
     * gives false.
     */
    override fun isChannelImportanceLow(channelId: String): Boolean {
        val notificationManagerCompat = application.getSystemService(android.app.NotificationManager::class.java)
        return notificationManagerCompat?.getNotificationChannel(channelId)?.let { it.importance < android.app.NotificationManager.IMPORTANCE_HIGH } ?: false
    }

    /**
     * An unknown channel yields null, which never equals IMPORTANCE_NONE, so the result is false.
     */
    override fun isChannelImportanceNone(channelId: String): Boolean {
        val notificationManagerCompat = application.getSystemService(android.app.NotificationManager::class.java)
        return notificationManagerCompat?.getNotificationChannel(channelId)?.importance == android.app.NotificationManager.IMPORTANCE_NONE
    }

    /**
     * An unknown channel yields null visibility, which does not equal VISIBILITY_SECRET, so the
     * result is false.
     */
    override fun isChannelSecretOnLockscreen(channelId: String): Boolean {
        val notificationManagerCompat = application.getSystemService(android.app.NotificationManager::class.java)
        return notificationManagerCompat?.getNotificationChannel(channelId)?.lockscreenVisibility == Notification.VISIBILITY_SECRET
    }

    override fun isChannelSilent(channelId: String): Boolean {
        // A missing NotificationManager gives false. An unknown channel gives true, because its
        // sound reads as null.
        val notificationManagerCompat = application.getSystemService(android.app.NotificationManager::class.java) ?: return false
        return notificationManagerCompat.getNotificationChannel(channelId)?.sound == null
    }

    /**
     * Intent extra that names the preference key under which a notification's destination id is
     * stored.
     */
    private const val EXTRA_NOTIFICATION_PREF_KEY_DESTINATION = "EXTRA_NOTIFICATION_PREF_KEY_DESTINATION"
    /**
     * The channel is appended to this prefix, so each channel keeps at most one pending
     * destination. A null channel gives the suffix "null".
     */
    private const val PREF_KEY_DESTINATION_ID_PREFIX = "PREF_KEY_DESTINATION_ID_"

    /**
     * Builds the PendingIntent that opens the main activity from a notification. It runs on the IO
     * dispatcher because it writes preferences: the destination id under a per-channel key, and
     * either the signal-loss flag or an entry in the posted glucose set. Building the intent
     * therefore records the notification as posted, even if it is never shown.
     */
    suspend fun getAppLaunchIntentForNotification(notificationChannel: String?, destinationId: Int?, glucoseNotificationType: GlucoseNotificationType?): PendingIntent {
        return withContext(Dispatchers.IO) {
            val uniqueKey = "$PREF_KEY_DESTINATION_ID_PREFIX$notificationChannel"
            val pref = Bootstrapper.serviceDirectory.storageService.preferences
            val intent = Intent(application, TridentMainActivity::class.java).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                action = Intent.ACTION_MAIN
                // With CLEAR_TOP and SINGLE_TOP, a running main activity at the top of its task is
                // reused and receives the intent through onNewIntent.
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("Alarm_Channel_Id", notificationChannel)

                // Only the key goes into the intent. getDestinationForNotification reads the id
                // back from preferences and deletes it.
                if (destinationId != null) {
                    pref[uniqueKey] = destinationId
                    putExtra(EXTRA_NOTIFICATION_PREF_KEY_DESTINATION, uniqueKey)
                }
                if (glucoseNotificationType != null) {
                    putExtra("com.freestylelibre3.app.es.extras.NOTIFICATION_TYPE", glucoseNotificationType.serializedValue)
                    // SENSOR_ENDED sets the signal-loss flag instead of joining the posted set.
                    if (glucoseNotificationType == GlucoseNotificationType.SENSOR_ENDED) {
                        setSignalLossAppendedFlag()
                    } else {
                        addPostedChannel(glucoseNotificationType)
                    }
                }
            }

            // Request code is derived from the destination id and channel, or the current time when there is none
            val pendingIntentRequestCode = destinationId?.let { listOf(it, notificationChannel).hashCode() } ?: System.currentTimeMillis().toInt()

            // With FLAG_UPDATE_CURRENT, an equal request code replaces the extras of an earlier
            // PendingIntent for the same destination and channel. Time-based codes make a separate
            // PendingIntent per call. API 31 and up require a mutability flag, so FLAG_IMMUTABLE
            // is added above R.
            PendingIntent.getActivity(application, pendingIntentRequestCode, intent, if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * Resolved on first access from the application's static instance. That instance must be set
     * before any member that touches application runs.
     */
    val application: TridentMainApplication by lazy {
        TridentMainApplication.instance
    }

    /**
     * Holds the posted glucose set and the signal-loss flag. Destination ids live in the storage
     * service preferences instead.
     */
    private val preferences: SharedPreferences by lazy {
        Bootstrapper.sharedPreferences
    }

    /**
     * False for an absent or empty set.
     */
    fun hasPostedChannels(): Boolean {
        val glucoseChannels = preferences.getStringSet(EXTRA_NOTIFICATION_PREF_KEY_CURRENT_POSTED_GLUCOSE_CHANNELS, null)
        return !glucoseChannels.isNullOrEmpty()
    }

    /**
     * Adds one type to the posted set; adding the same type twice keeps a single entry. The copy
     * is needed because the returned set must not be modified, and commit writes before the method
     * returns.
     */
    fun addPostedChannel(glucoseNotificationType: GlucoseNotificationType) {
        val alarmTypeId = glucoseNotificationType.serializedValue.toString()
        val postedGlucoseChannels = preferences.getStringSet(
            EXTRA_NOTIFICATION_PREF_KEY_CURRENT_POSTED_GLUCOSE_CHANNELS,
            mutableSetOf()
        )?.toMutableSet()
        if (postedGlucoseChannels != null) {
            postedGlucoseChannels.add(alarmTypeId)
            preferences.edit().putStringSet(
                EXTRA_NOTIFICATION_PREF_KEY_CURRENT_POSTED_GLUCOSE_CHANNELS,
                postedGlucoseChannels
            ).commit()
        }
    }

    /**
     * Takes and clears the posted set first, then stops the sound channel and dismisses the alarm
     * for each entry. Entries are parsed with toInt, matching what addPostedChannel writes. Values
     * that deserialize to null are skipped.
     */
    fun dismissPostedNotifications(mediaSoundManager: MediaSoundManager, alarmManager: AlarmManager) {
        consumePostedGlucoseChannels()?.forEach { channelString ->
            GlucoseNotificationType.deserialize(channelString.toInt())?.let { alarmType ->
                mediaSoundManager.stopChannel(alarmType.toChannelId())
                alarmManager.dismissAlarm(alarmType.toAlarmEngineConstant())
            }
        }
    }

    /**
     * Returns the type of the first element the stored set yields. The result is null when the set
     * is absent or empty, or when its value does not deserialize.
     */
    fun getLastPostedGlucoseType(): GlucoseNotificationType? {
        val oldestAlarm = preferences.getStringSet(EXTRA_NOTIFICATION_PREF_KEY_CURRENT_POSTED_GLUCOSE_CHANNELS, null)?.firstOrNull()
        return oldestAlarm?.toInt()?.let { it ->
            GlucoseNotificationType.deserialize(it)
        }
    }

    /**
     * Reads the destination id whose key the launch intent carries and deletes it when found, so a
     * stored id is returned only once. A null intent, a missing extra or a missing id gives null.
     */
    suspend fun getDestinationForNotification(notificationIntent: Intent?): Int? {
        return withContext(Dispatchers.IO) {
            val key = notificationIntent?.getStringExtra(EXTRA_NOTIFICATION_PREF_KEY_DESTINATION)
            key
                ?.let {
                    val pref = Bootstrapper.serviceDirectory.storageService.preferences
                    val destination = pref.read<Int>(key, Int::class.javaObjectType, null)
                    if (destination != null) {
                        pref[key] = null
                    }
                    destination
                }
        }
    }

    /**
     * True while sensor setup is at the terms of use, privacy or phone warnings notice stage.
     */
    fun isNoticePending(): Boolean {
        return SensorApplyStageStore.getStage() ==
                SensorApplyStageStore.Stage.NavigateTermsOfUseNotice ||
                SensorApplyStageStore.getStage() == SensorApplyStageStore.Stage.NavigatePrivacyNotice ||
                SensorApplyStageStore.getStage() == SensorApplyStageStore.Stage.NavigatePhoneWarningsNotice
    }
    /** True when the configuration turns the app's alarms on (the EnableAlarms setting). */
    fun areAlarmsSupported(): Boolean =
        AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.EnableAlarms.toString()).toString().toBoolean()

    /** True when the alarms-unavailable feature (the AUBlock setting) is on. */
    fun isAlarmsUnavailableCheckEnabled(): Boolean =
        AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.AUBlock.toString()).toString().toBoolean()

    /** The drawer shows the alarms-unavailable bell only with the feature on. */
    fun isAlarmsUnavailableIconEnabled(): Boolean = isAlarmsUnavailableCheckEnabled()

    /**
     * Reports alarms as unavailable only when all of these hold: the AUBlock setting is on, DND
     * access is not granted, the fixed low default-enabled setting is true, and the user is
     * onboarding or a setup notice is pending. Config values become booleans through
     * toString().toBoolean(), so only "true" in any letter case counts, and null reads as false.
     * For example, AUBlock on, fixed low default true, no DND access and onboarding give true;
     * granting DND access then gives false.
     */
    fun isAlarmsUnavailableDnd(): Boolean {
        val isAUBlockActive = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.AUBlock.toString()).toString().toBoolean()
        var result: Boolean = false
        if (isAUBlockActive) {
            val fixedLow = AppConfigManager.findByName(AppConfigConstKeys.UserSettingsKeys.FixedLowAlarmDefaultEnabled.toString())
            val fixedAlarmEnabled: Boolean = fixedLow?.configValue.toBoolean()
            val dndIsAllowed = isDndAccessGranted()
            var onBoard: Boolean = LibreAccountManager.isOnboarding()
            // A pending setup notice counts as onboarding. It is checked only when the account
            // manager reports no onboarding.
            if (!onBoard) onBoard = isNoticePending()
            StringBuilder().append("isAlarmsUnavailableDND AUBlock fixedLow ").append(fixedAlarmEnabled)
                .append(" dndGranted ").append(dndIsAllowed).append(" onBoard ").append(onBoard)
            if (!dndIsAllowed && fixedAlarmEnabled && onBoard) {//if not allowed and fixedAlarm is enabled and are onBoard, alarms are unavailable
                result = true
            } else {
                result = false
            }
        }
        return result
    }

    @JvmField
    val vibrationPattern = longArrayOf(0, 400, 200, 400)

    /** Reminders and timers post on a channel of their own; a notification's id is its reminder's id. */
    private const val REMINDER_CHANNEL_ID = "Reminder Notification Channel ID"

    /** Posts the notification of a reminder or timer that has fired, with an action that dismisses it. */
    fun postReminderNotification(context: Context, reminder: ReminderEntity) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // The channel is created only when it does not exist yet, so later reminders reuse it.
        if (notificationManager.getNotificationChannel(REMINDER_CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                NotificationChannel(REMINDER_CHANNEL_ID, context.getString(R.string.reminderChannelName), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // The reminder must have a non-null id. Its Int value serves as both the notification id
        // and the broadcast request code, so each reminder gets its own PendingIntent and
        // reposting replaces that reminder's earlier notification.
        val notificationId = reminder.id!!.toInt()
        // Carries the notification id and the reminder channel to
        // NotificationDismissActionReceiver.
        val dismissIntent = Intent(context, NotificationDismissActionReceiver::class.java)
            .putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId)
            .putExtra(Notification.EXTRA_CHANNEL_ID, REMINDER_CHANNEL_ID)
        val dismissPendingIntent = PendingIntent.getBroadcast(
            context, notificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The title is the reminder's description. The dismiss action uses icon 0, which means no
        // icon.
        val notification = NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(reminder.description)
            .setVibrate(vibrationPattern)
            .addAction(0, context.getString(R.string.reminderDismiss), dismissPendingIntent)
            .build()
        notificationManager.notify(notificationId, notification)
    }
}
