/*
 * Direction of the glucose change that the sensor reports with a reading. The raw value is the
 * sensor's trend code, which readings keep as it came.
 */
package app.glucose2

enum class Trend(val rawValue: Int) {
    NOT_DETERMINED(0),
    FALLING_QUICKLY(1),
    FALLING(2),
    STABLE(3),
    RISING(4),
    RISING_QUICKLY(5);

    companion object {
        /**
         * Null for any code outside 0 to 5; callers fall back to NOT_DETERMINED.
         */
        fun fromRawValue(raw: Int): Trend? = values().find { it.rawValue == raw }

        /** Same as fromRawValue. */
        fun fromValue(value: Int): Trend? = fromRawValue(value)
    }
}
