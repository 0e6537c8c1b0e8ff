package reminders

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.database.managers.ReminderManager
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import com.renlalio.trident.app.services.clock.GlobalAlarmReceiver
import com.renlalio.trident.app.util.CurrentUser
import com.renlalio.trident.app.util.PermissionUtils
import java.util.Calendar
import java.util.Date

/** Alarm-manager plumbing for user reminders; the reminder id is the PendingIntent request code. */
object ReminderAlarmHelper {

    /** The broadcast GlobalAlarmReceiver takes for a reminder alarm; it carries the reminder id as the notification's. */
    fun getPendingIntent(context: Context, alarmId: Int): PendingIntent {
        val intent = Intent(context, GlobalAlarmReceiver::class.java)
            .putExtra(GlobalAlarmReceiver.FIELD_RECEIVER_ID, GlobalAlarmReceiver.RECEIVER_ID_REMINDER)
            .putExtra(Notification.EXTRA_NOTIFICATION_ID, alarmId)
        return PendingIntent.getBroadcast(
            context, alarmId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Keeps the time the alarm is scheduled for on the stored reminder, with the zone it was set in. */
    fun storeAlarmTime(reminderManager: ReminderManager, entity: ReminderEntity, triggerTime: Date) {
        entity.alarmFiringTime = triggerTime
        entity.timeZone = CurrentUser.currentUser().id
        reminderManager.update(entity)
    }

    /**
     * Sets the alarm of a stored reminder for its next firing time, the way the reminders screen
     * does: exact unless only inexact alarms are allowed.
     */
    fun schedule(context: Context, entity: ReminderEntity) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val alarmIntent = getPendingIntent(context, entity.id!!.toInt())
        val triggerTime = entity.expiryTime
        storeAlarmTime(ReminderManager, entity, triggerTime)
        if (PermissionUtils.isInexactAllowed() && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime.time, alarmIntent)
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime.time, alarmIntent)
        }
    }

    fun cancel(context: Context, entity: ReminderEntity) {
        context.getSystemService(AlarmManager::class.java).cancel(getPendingIntent(context, entity.id!!.toInt()))
    }

    /** Alarms are lost on a reboot and a time-zone change moves the times of day: every enabled reminder is set again. */
    fun rescheduleActiveReminders(context: Context) {
        ReminderManager.findAll().filter { it.enabled }.forEach { schedule(context, it) }
    }

    /** A new alarm reminder starts at the next full hour. */
    fun defaultFiringTime(): Date =
        Calendar.getInstance().apply {
            add(Calendar.HOUR_OF_DAY, 1)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
}
