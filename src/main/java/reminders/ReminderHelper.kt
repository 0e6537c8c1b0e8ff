package reminders

import com.renlalio.trident.app.entities.reminders.ReminderEntity
import java.util.Date

object ReminderHelper {
    /** The enabled reminder, timer or alarm, that fires soonest from now; null when none is due to fire. */
    fun findNextReminder(reminders: List<ReminderEntity>): ReminderEntity? {
        val now = Date()
        return reminders.filter { it.enabled && it.expiryTime.after(now) }.minByOrNull { it.expiryTime.time }
    }
}
