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
}
