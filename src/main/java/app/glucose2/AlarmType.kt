/*
 * The four glucose alarms a user can configure. The value is the alarm id stored with each alarm
 * configuration and passed to the alarm screens as their alarmType argument: 1 low, 2 fixed low,
 * 3 high, 4 signal loss, the same numbering as the alarm type keys of the app configuration.
 */
package app.glucose2

enum class AlarmType(val value: Int) {
    lowGlucose(1),
    fixedLowGlucose(2),
    highGlucose(3),
    signalLoss(4);

    /** Same as value; the alarm id of a stored alarm configuration. */
    val id: Int
        get() = value

    /** Same as value; the alarmType argument of the alarm setup screens. */
    val code: Int
        get() = value

    /** Same as value; the key of this alarm's configuration in AppConfig. */
    fun key(): Int = value

    companion object {
        /**
         * Null for any value outside 1 to 4.
         */
        fun fromValue(value: Int): AlarmType? = values().find { it.value == value }
    }
}
