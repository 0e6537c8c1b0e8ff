/*
 * Classes of a glucose value that pick the colour and state of the glucose displays, from above the
 * measurable range down to below it, plus the states that show no value (masked mode, signal or
 * sensor problem, not determined, a note without a reading).
 */
package app.glucose2

enum class GlucoseLevel {
    GLUCOSE_ABOVE_RANGE,
    GLUCOSE_HIGH,
    GLUCOSE_BORDERLINE_HIGH,
    GLUCOSE_GOOD,
    GLUCOSE_BORDERLINE_LOW,
    GLUCOSE_LOW,
    GLUCOSE_BELOW_RANGE,
    GLUCOSE_MASKED_MODE,
    GLUCOSE_SIGNAL_SENSOR,
    INDETERMINATE,
    NOTE
}
