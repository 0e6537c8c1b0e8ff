/*
 * One app event record: an event type (a BLE, alarm or error category code), the error code it
 * carries, when and in which time zone it happened, its message and data text, and whether it is
 * shown in the event log.
 */
package com.renlalio.trident.app.entities

import app.glucose.EventLogEntry
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.TimeZone

open class AppEventEntity(
    @PrimaryKey
    var id: Int = 0,
    var eventType: Int = 0,
    var eventErrorCode: Int = 0,
    var timestampUTC: Date = Date(0),
    /** Time zone id the event was recorded in. */
    var timeZone: String = TimeZone.getDefault().id,
    /** The event's message, or for ESA checks the sensor serial number. */
    var eventParams: String? = null,
    var eventData: String = "",
    var isDisplayEvent: Boolean = false
) : RealmObject() {

    /** The entry the event log shows for this event; null for events it does not show. */
    val eventLogEntry: EventLogEntry?
        get() = if (!isDisplayEvent) null else EventLogEntry(
            title = null,
            body = eventParams ?: "",
            date = timestampUTC,
            timeZone = TimeZone.getTimeZone(timeZone),
            iconName = null,
            errorCode = eventErrorCode,
            eventData = eventData
        )
}
