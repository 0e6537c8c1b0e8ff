package com.renlalio.trident.app.services.notificationService

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.renlalio.trident.app.services.notificationEvents.NMAlarmsUnavailableEvent
import com.renlalio.trident.app.startup.Bootstrapper
import com.freestylelibre3.app.es.R

/**
 * Owns the app's notification channels and posts the notifications the event bus asks for.
 * The glucose alarm channels may bypass Do Not Disturb; the others may not.
 */
class TridentNotificationsManager(private val context: Context) {

    companion object {
        private const val RECEIVER_ID_ALARMS_UNAVAILABLE = "NMAlarmsUnavailableEventID"
        private const val ALARMS_UNAVAILABLE_CHANNEL_ID = "Alarms Unavailable Notification Channel ID"
        private const val ALARMS_UNAVAILABLE_NOTIFICATION_ID = 1010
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
    }

    fun registerNotificationBusEvents() {
        Bootstrapper.getEventBus().registerEvent(
            RECEIVER_ID_ALARMS_UNAVAILABLE,
            NMAlarmsUnavailableEvent::class.java,
            false
        ) { event -> postAlarmsUnavailable(event) }
    }

    fun unregisterNotificationBusEvents() {
        Bootstrapper.getEventBus().unRegisterReceiver(RECEIVER_ID_ALARMS_UNAVAILABLE)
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
}
