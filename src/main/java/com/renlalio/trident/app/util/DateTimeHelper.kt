package com.renlalio.trident.app.util

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/** Joda date-times read from TimeOsFunctions, in its time zone. */
object DateTimeHelper {
    @JvmStatic
    fun fromTimeOsFunctions(timeOsFunctions: TimeOsFunctions): DateTime =
        DateTime(timeOsFunctions.getCurrentDate(), DateTimeZone.forTimeZone(timeOsFunctions.getCurrentTimeZone()))

    @JvmStatic
    fun currentDateTime(timeOsFunctions: TimeOsFunctions): DateTime = fromTimeOsFunctions(timeOsFunctions)

    @JvmStatic
    fun now(timeOsFunctions: TimeOsFunctions): DateTime = fromTimeOsFunctions(timeOsFunctions)

    /** Orders two date-times by their UTC offset at their own instants; 0 when the offsets match. */
    @JvmStatic
    fun compareDates(first: DateTime, second: DateTime): Int =
        first.zone.getOffset(first.millis).compareTo(second.zone.getOffset(second.millis))
}
