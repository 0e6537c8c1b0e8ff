/*
 * Kinds of alarm, each paired with a fixed integer code in rawValue.
 */
package app.glucose

enum class AlarmType(val rawValue: Int) {
    LOW_ALARM(0),
    HIGH_ALARM(1),
    FIXED_LOW_ALARM(2),
    SIGNAL_LOSS_ALARM(3);

    companion object

}
