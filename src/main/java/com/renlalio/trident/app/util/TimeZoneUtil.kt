package com.renlalio.trident.app.util

import com.renlalio.trident.app.frameworks.core.AppClock
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date

/** Dates of readings with the time zone they were taken in. */
object TimeZoneUtil {

    /** Now, as an instant (a Date holds UTC milliseconds). */
    fun currentUtcDate(): Date = Date()

    /** The present moment as the app clock gives it. */
    @JvmStatic
    fun now(): Date = Date(AppClock.currentTimeMillis())

    /** [date] in the zone named [timeZone]. */
    fun toZonedDateTime(timeZone: String, date: Date): ZonedDateTime =
        ZonedDateTime.ofInstant(date.toInstant(), ZoneId.of(timeZone))
}
