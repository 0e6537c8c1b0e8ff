package com.renlalio.trident.app.ui.reminders.view

import com.renlalio.trident.app.entities.reminders.ReminderEntity

/** What the reminder list tells its screen about a row. */
interface ReminderListener {
    fun onReminderEditRequested(reminder: ReminderEntity)

    fun onAlarmToggled(isChecked: Boolean, reminder: ReminderEntity)

    /** The reminder was removed from the list; the screen deletes it. */
    fun onReminderListChanged(reminder: ReminderEntity)
}
