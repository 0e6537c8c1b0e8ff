/*
 * Which time of a stored record a query uses, by the name of the record's field.
 */
package app.glucose2

enum class TimeReference(val fieldName: String) {
    /** The record's UTC timestamp. */
    UTC("timestampUTC")
}
