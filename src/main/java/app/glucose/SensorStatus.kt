/*
 * Life events of a sensor, recorded as sensor events. Records store the ordinal, which equals the
 * raw value, so new constants go at the end.
 */
package app.glucose

enum class SensorStatus(val rawValue: Int) {
    /** The sensor was started, or finished its warm-up. */
    ACTIVATED(0),
    /** The sensor is warming up. */
    WARMINGUP(1),
    /** The sensor reached the end of its wear time. */
    EXPIRED(2),
    /** The sensor was ended before its wear time was up. */
    TERMINATED(3)
}
