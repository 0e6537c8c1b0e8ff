package com.renlalio.trident.app.util

import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date

/** Dates of readings with the time zone they were taken in. */
object TimeZoneUtil {

    /** Now, as an instant (a Date holds UTC milliseconds). */
    fun currentUtcDate(): Date = Date()

    /** [date] in the zone named [timeZone]. */
    fun toZonedDateTime(timeZone: String, date: Date): ZonedDateTime =
        ZonedDateTime.ofInstant(date.toInstant(), ZoneId.of(timeZone))
}
