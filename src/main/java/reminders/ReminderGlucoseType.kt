package reminders

/** What a timer reminder is for; a stored reminder keeps the value. */
enum class ReminderGlucoseType(val value: Int) {
    AUTOMATIC(0),
    HIGH_GLUCOSE(1),
    LOW_GLUCOSE(2)
}
