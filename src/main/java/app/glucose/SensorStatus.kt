/*
 * Life events of a sensor, recorded as sensor events. Records store the ordinal, which equals the
 * raw value, so new constants go at the end. A latest event with code 1 to 4 names the sensor in use
 * (SensorEntityManager.getSensorFromLastEvent), so TERMINATED, after which the sensor is gone, is 0.
 */
package app.glucose

enum class SensorStatus(val rawValue: Int) {
    /** The sensor was ended before its wear time was up. */
    TERMINATED(0),
    /** The sensor was started, or finished its warm-up. */
    ACTIVATED(1),
    /** The sensor is warming up. */
    WARMINGUP(2),
    /** The sensor reached the end of its wear time. */
    EXPIRED(3)
}
