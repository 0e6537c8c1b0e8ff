package com.renlalio.trident.app.core.alarms

import android.app.NotificationManager
import android.content.Intent
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.services.MediaSoundManager
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.RealtimeReadingEventUtil

class PostedAlarmsHandler(
    private val sensorEntityManager: SensorEntityManager
) {

    private val TAG = PostedAlarmsHandler::class.java.name

    private val notificationManager: NotificationManager =
        Bootstrapper.notificationManager

    private val notificationUtils: NotificationUtils =
        Bootstrapper.notificationUtils

    private val mediaSoundManager: MediaSoundManager =
        Bootstrapper.mediaSoundManager

    private val alarmManager: AlarmManager =
        Bootstrapper.alarmManager

    private var launchIntent: Intent? = null

    private var shouldCheckOngoingAlarms = false

    /**
     * Handles Glucose Notifications to cancel all alarms associated with the tapped notification
     */
    private fun handleGlucoseNotifications(type: GlucoseNotificationType) {
        val success = notificationUtils.removePostedChannel(type)
        // Ongoing notifications and alarms are cleared only when the posted channel was actually
        // removed.
        if (success) {
            // remove respective ongoing notifications
            removeAllOnGoingGlucoseNotifications()
            // cancel alarms
            val alarmType = type.toAlarmEngineConstant()
            alarmManager.dismissAlarm(alarmType)
            // reset events & variables.
            RealtimeReadingEventUtil.handleAlarmDismissAndClearState(
                newIsPresented = false,
                isUserCleared = false,
                isDismissed = true,
                glucoseNotificationType = type
            )
        }
    }

    /**
     * Handles sensor ended notification dismissal to remove the signal loss flag
     */
    private fun handleSensorEndedNotifications() {
        // Clear the flag only if a signal loss notification was appended.
        if (NotificationUtils.isSignalLossAppended()) {
            NotificationUtils.clearSignalLossAppendedFlag()
        }
    }

    /**
     * Process notifications when clicked
     */
    private fun processNotificationTap(intent: Intent) {
        // Taps without a channel extra are ignored entirely, so no sound is stopped and no state
        // is touched.
        val channelId = intent.getStringExtra("Alarm_Channel_Id") ?: return

        // Stop Sound Channel when user interacts with the notification.
        mediaSoundManager.stopChannel(channelId)
        // Get Notification Type from the Notification, returns null if Notification Type cant be determined.
        val type = GlucoseNotificationType.deserialize(
            intent.getIntExtra(
                "com.freestylelibre3.app.es.extras.NOTIFICATION_TYPE",
                -1
            )
        ) ?: return
        // A type that cannot be deserialized returns early, so the signal loss flag below is
        // cleared only for taps that carry a known type.
        handleGlucoseNotifications(type)
        handleSensorEndedNotifications()
    }

    /**
     * Cancel All pending notifications that were posted Ongoing in nature
     */
    private fun removeAllOnGoingGlucoseNotifications() {
        // Cancelling an ID with nothing posted does nothing, so this is harmless when no ongoing
        // notification is showing.
        notificationManager.cancel(1035)
        notificationManager.cancel(1015)
        notificationManager.cancel(1020)
        notificationManager.cancel(1025)
    }

    /**
     * To track incoming notification when Trident UI Is Created
     * @param intent Intent Object from Activity
     */
    fun activityOnCreate(intent: Intent) {
        launchIntent = intent
        processNotificationTap(intent)
    }

    /**
     * To track incoming notification when Trident UI Is revived ( already started ) and tapped
     * @param intent Intent Object from Activity
     */
    fun activityOnNewIntent(intent: Intent) {
        launchIntent = intent
        processNotificationTap(intent)
    }

    /**
     * To track and manage when Trident Comes back to Foreground from background
     */
    fun activityStart(){
        // A sensor counts as active only when one is stored. Expiry is checked separately.
        val isSensorActive = sensorEntityManager.getActiveSensor() != null
        val isSensorExpired = sensorEntityManager.isSensorEnded()
        // A missing or expired sensor leaves the flag unchanged. It is cleared only by
        // processOnGoingGlucoseAlarms, so an earlier request can still be pending.
        if (isSensorActive && !isSensorExpired) {
            shouldCheckOngoingAlarms = true
        }
    }

    /**
     * Dismisses posted Glucose Ongoing Notifications / Alarms once a check was requested by [activityStart].
     */
    fun processOnGoingGlucoseAlarms(){
        if(!shouldCheckOngoingAlarms){
            return
        }

        if (NotificationUtils.hasPostedChannels()) {
            // Process Glucose Ongoing Notification before clearing them all.
            val type = NotificationUtils.getLastPostedGlucoseType()
            type?.let {
                RealtimeReadingEventUtil.handleAlarmDismissAndClearState(
                    newIsPresented = false,
                    isUserCleared = false,
                    isDismissed = true,
                    glucoseNotificationType = it
                )
            }
            // This runs after the last posted type was read, since dismissing clears what that
            // lookup reads.
            removeAllOnGoingGlucoseNotifications()
            NotificationUtils.dismissPostedNotifications(mediaSoundManager, alarmManager)
        }

        // Reset even when nothing was posted, so each activityStart allows one check at most.
        shouldCheckOngoingAlarms = false
    }
}
