/*
 * Immutable value holding one event-log entry; equality, hashing and copy come from the data
 * class.
 */
package app.glucose

import java.util.Date
import java.util.TimeZone

data class EventLogEntry(
    val title: String?,
    val body: String,
    val date: Date,
    val timeZone: TimeZone,
    val iconName: String?,
    val errorCode: Int?,
    val eventData: String
)
