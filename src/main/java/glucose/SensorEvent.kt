/*
 * Base of the database events about the sensor itself rather than its readings.
 */
package glucose

open class SensorEvent : DatabaseEvent()
