/*
 * Glycemic alarm states, each tied to an integer code in rawValue.
 */
package app.glucose

enum class GlycemicAlarmStatus(val rawValue: Int) {
    ALARM_NOT_DETERMINED(0),
    LOW_GLUCOSE(1),
    PROJECTED_LOW_GLUCOSE(2),
    NORMAL_GLUCOSE(3),
    PROJECTED_HIGH_GLUCOSE(4),
    HIGH_GLUCOSE(5);

    companion object {
        /**
         * Returns null for a code that matches no state, for example 6.
         */
        fun fromRawValue(raw: Int): GlycemicAlarmStatus? = values().find { it.rawValue == raw }
    }
}
