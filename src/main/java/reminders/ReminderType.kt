package reminders

/** A reminder at set times of day, or a timer that fires once after an interval; stored as its value. */
enum class ReminderType(val value: Int) {
    REMINDER(0),
    TIMER(1)
}
