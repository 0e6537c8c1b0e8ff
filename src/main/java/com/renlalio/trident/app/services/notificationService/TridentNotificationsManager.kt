package com.renlalio.trident.app.services.notificationService

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmNotifyEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmReset
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorEndingEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmupCompleteEvent
import com.renlalio.trident.app.services.notificationEvents.NMAlarmsUnavailableEvent
import com.renlalio.trident.app.services.notificationEvents.NMCategoryType
import com.renlalio.trident.app.services.notificationReceivers.NotificationClearActionReceiver
import com.renlalio.trident.app.services.notificationReceivers.NotificationDismissActionReceiver
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType
import com.renlalio.trident.app.util.NotificationUtils
import com.freestylelibre3.app.es.R
import kotlinx.coroutines.runBlocking

/**
 * Owns the app's notification channels and posts the notifications the event bus asks for.
 * The glucose alarm channels may bypass Do Not Disturb; the others may not.
 */
class TridentNotificationsManager(private val context: Context) {

    companion object {
        private const val RECEIVER_ID_ALARMS_UNAVAILABLE = "NMAlarmsUnavailableEventID"
        private const val ALARMS_UNAVAILABLE_CHANNEL_ID = "Alarms Unavailable Notification Channel ID"
        const val ALARMS_UNAVAILABLE_NOTIFICATION_ID = 1010
        private const val RECEIVER_ID_GLUCOSE_ALARMS = "NMGlucoseAlarmEventID"
        private const val RECEIVER_ID_SENSOR = "NMSensorEventID"
        private const val SENSOR_CHANNEL_ID = "Sensor Notification Channel ID"

        /** A glucose alarm's notification id: the glucose alarm service's request code for its type. */
        fun glucoseAlarmNotificationId(type: GlucoseNotificationType) = when (type) {
            GlucoseNotificationType.HIGH_GLUCOSE -> 1025
            GlucoseNotificationType.LOW_GLUCOSE -> 1020
            GlucoseNotificationType.FIX_LOW_GLUCOSE -> 1015
            GlucoseNotificationType.SIGNAL_LOSS -> 1035
            GlucoseNotificationType.SENSOR_ENDED -> 1030
        }
    }

    private val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    var dndNotificationChannelsCreated = false
        private set

    fun createDndNotificationChannels() {
        listOf(
            "High Glucose Notification Channel ID" to R.string.channel_high_glucose,
            "Low Glucose Notification Channel ID" to R.string.channel_low_glucose,
            "Fixed Low Notification Channel ID" to R.string.channel_fixed_low,
            "Signal Loss Notification Channel ID" to R.string.channel_signal_loss
        ).forEach { (channelId, nameId) ->
            val channel = NotificationChannel(channelId, context.getString(nameId), NotificationManager.IMPORTANCE_HIGH)
            channel.setBypassDnd(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)
        }
        dndNotificationChannelsCreated = true
    }

    fun createNonDndNotificationChannels() {
        val channel = NotificationChannel(
            ALARMS_UNAVAILABLE_CHANNEL_ID,
            context.getString(R.string.alarms_unavailable_title),
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationManager.createNotificationChannel(channel)
        notificationManager.createNotificationChannel(
            NotificationChannel(SENSOR_CHANNEL_ID, context.getString(R.string.channel_sensor), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    fun registerNotificationBusEvents() {
        Bootstrapper.getEventBus().registerEvent(
            RECEIVER_ID_ALARMS_UNAVAILABLE,
            NMAlarmsUnavailableEvent::class.java,
            false
        ) { event -> postAlarmsUnavailable(event) }
        Bootstrapper.getEventBus().registerEvent(RECEIVER_ID_GLUCOSE_ALARMS, AMAlarmNotifyEvent::class.java, false) { event ->
            postGlucoseAlarm(event)
        }
        Bootstrapper.getEventBus().registerEvent(RECEIVER_ID_GLUCOSE_ALARMS, AMAlarmReset::class.java, false) { event ->
            clearGlucoseAlarms(event)
        }
        Bootstrapper.getEventBus().registerEvent(RECEIVER_ID_SENSOR, AMSensorWarmupCompleteEvent::class.java, false) {
            postSensorNotification(NMCategoryType.SensorReady, context.getString(R.string.sensor_ready_msg))
        }
        Bootstrapper.getEventBus().registerEvent(RECEIVER_ID_SENSOR, AMSensorEndingEvent::class.java, false) { event ->
            val hours = (event.remainingMinutes + 59) / 60
            postSensorNotification(NMCategoryType.SensorEndingSoon, context.getString(R.string.sensor_ending_soon_msg,
                context.resources.getQuantityString(R.plurals.durationHours, hours, hours)))
        }
    }

    fun unregisterNotificationBusEvents() {
        Bootstrapper.getEventBus().unRegisterReceiver(RECEIVER_ID_ALARMS_UNAVAILABLE)
        Bootstrapper.getEventBus().unRegisterReceiver(RECEIVER_ID_GLUCOSE_ALARMS)
        Bootstrapper.getEventBus().unRegisterReceiver(RECEIVER_ID_SENSOR)
    }

    /** True while a notification with this id is shown. */
    fun isAlarmIdOnNotificationCenter(id: Int): Boolean =
        notificationManager.activeNotifications.any { it.id == id }

    fun clearAllNotifications() {
        notificationManager.cancelAll()
    }

    private fun postAlarmsUnavailable(event: NMAlarmsUnavailableEvent) {
        if (notificationManager.getNotificationChannel(ALARMS_UNAVAILABLE_CHANNEL_ID) == null) {
            createNonDndNotificationChannels()
        }
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val contentIntent = launchIntent?.let {
            PendingIntent.getActivity(context, event.eventId, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(context, ALARMS_UNAVAILABLE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            .setContentTitle(event.title)
            .setContentText(event.msg)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(ALARMS_UNAVAILABLE_NOTIFICATION_ID, notification)
    }

    /**
     * Posts the ongoing notification of an alarm the engine raised, on its type's channel; tapping
     * it opens the app, its dismiss action goes to NotificationDismissActionReceiver, and clearing
     * it goes to NotificationClearActionReceiver.
     */
    private fun postGlucoseAlarm(event: AMAlarmNotifyEvent) {
        val type = GlucoseNotificationType.deserialize(event.notifyType) ?: return
        if (notificationManager.getNotificationChannel(type.toChannelId()) == null) {
            createDndNotificationChannels()
        }
        val notificationId = glucoseAlarmNotificationId(type)
        val contentIntent = runBlocking {
            NotificationUtils.getAppLaunchIntentForNotification(type.toChannelId(), null, type)
        }
        val dismissIntent = Intent(context, NotificationDismissActionReceiver::class.java)
            .putExtra("com.freestylelibre3.app.es.extras.NOTIFICATION_TYPE", type.serializedValue)
            .putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId)
            .putExtra(Notification.EXTRA_CHANNEL_ID, type.toChannelId())
        val dismissPendingIntent = PendingIntent.getBroadcast(
            context, notificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val clearIntent = Intent(context, NotificationClearActionReceiver::class.java)
            .putExtra("com.freestylelibre3.app.es.extras.NOTIFICATION_TYPE", type.serializedValue)
        val clearPendingIntent = PendingIntent.getBroadcast(
            context, notificationId, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val title = when (type) {
            GlucoseNotificationType.HIGH_GLUCOSE -> R.string.alarm_high_glucose
            GlucoseNotificationType.LOW_GLUCOSE -> R.string.alarm_low_glucose
            GlucoseNotificationType.FIX_LOW_GLUCOSE -> R.string.alarm_serious_low_glucose
            GlucoseNotificationType.SIGNAL_LOSS -> R.string.alarm_signal_loss
            GlucoseNotificationType.SENSOR_ENDED -> R.string.alarm_sensor_ended
        }
        val notification = NotificationCompat.Builder(context, type.toChannelId())
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(context.getString(title))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setDeleteIntent(clearPendingIntent)
            .addAction(0, context.getString(R.string.reminderDismiss), dismissPendingIntent)
            .build()
        notificationManager.notify(notificationId, notification)
    }

    /** Posts a sensor notification (sensor ready, ending soon) on the sensor channel; tapping it opens the app. */
    private fun postSensorNotification(category: NMCategoryType, text: String) {
        if (notificationManager.getNotificationChannel(SENSOR_CHANNEL_ID) == null) {
            createNonDndNotificationChannels()
        }
        val (notificationId, title) = when (category) {
            NMCategoryType.SensorReady -> 1040 to R.string.sensor_ready_title
            else -> 1045 to R.string.sensor_ending_soon_title
        }
        val contentIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, notificationId, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(context, SENSOR_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(context.getString(title))
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(notificationId, notification)
    }

    /** Takes down the notifications of the alarms the engine cleared. */
    private fun clearGlucoseAlarms(event: AMAlarmReset) {
        event.clearedAlarms.forEach { alarmId ->
            GlucoseNotificationType.values().firstOrNull { it.toAlarmEngineConstant() == alarmId }?.let { type ->
                notificationManager.cancel(glucoseAlarmNotificationId(type))
                NotificationUtils.removePostedChannel(type)
            }
        }
    }
}
