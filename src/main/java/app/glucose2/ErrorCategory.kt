/*
 * Categories of the app errors raised as AppErrorEvent. The number is stored as the event type of
 * the app event record written for each error, next to the Bluetooth event types, so it keeps clear
 * of their codes.
 */
package app.glucose2

enum class ErrorCategory(val rawValue: Int) {
    /** An error of the app itself, such as a failed account request or Bluetooth turned off. */
    AppException(100),
    /** A sensor error shown to the user or recorded from the sensor's logs. */
    SensorException(101),
    /** A scan error recorded for upload to the data server. */
    SensorScanUdoLogError(102),
    /** The data server refused an upload. */
    NewYuUploadFailure(103);

    /** Same as rawValue. */
    @get:JvmName("valueNumber")
    val value: Int
        get() = rawValue

    /** Same as rawValue. */
    @get:JvmName("codeNumber")
    val code: Int
        get() = rawValue

    /** Same as rawValue. */
    fun code(): Int = rawValue

    /** Same as rawValue. */
    fun getCode(): Int = rawValue

    /** Same as rawValue. */
    fun getValue(): Int = rawValue

    /** Same as rawValue. */
    fun getCategory(): Int = rawValue

    /** Same as rawValue. */
    fun errorCode(): Int = rawValue
}
