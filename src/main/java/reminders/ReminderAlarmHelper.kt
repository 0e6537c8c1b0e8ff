package reminders

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.database.managers.ReminderManager
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import java.util.Calendar
import java.util.Date

/** Alarm-manager plumbing for user reminders; the reminder id is the PendingIntent request code. */
object ReminderAlarmHelper {
    private const val GLOBAL_ALARM_RECEIVER = "com.renlalio.trident.app.services.clock.GlobalAlarmReceiver"

    fun getPendingIntent(context: Context, alarmId: Int): PendingIntent {
        val intent = Intent().setClassName(context.packageName, GLOBAL_ALARM_RECEIVER)
        return PendingIntent.getBroadcast(
            context, alarmId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Keeps the time the alarm is scheduled for on the stored reminder. */
    fun storeAlarmTime(reminderManager: ReminderManager, entity: ReminderEntity, triggerTime: Date) {
        entity.alarmFiringTime = triggerTime
        reminderManager.update(entity)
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
