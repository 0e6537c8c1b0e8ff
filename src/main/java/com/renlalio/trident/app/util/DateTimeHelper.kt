package com.renlalio.trident.app.util

import android.content.Context
import com.freestylelibre3.app.es.R
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Duration

/** Joda date-times read from TimeOsFunctions, in its time zone. */
object DateTimeHelper {
    @JvmStatic
    fun fromTimeOsFunctions(timeOsFunctions: TimeOsFunctions): DateTime =
        DateTime(timeOsFunctions.getCurrentDate(), DateTimeZone.forTimeZone(timeOsFunctions.getCurrentTimeZone()))

    @JvmStatic
    fun currentDateTime(timeOsFunctions: TimeOsFunctions): DateTime = fromTimeOsFunctions(timeOsFunctions)

    @JvmStatic
    fun now(timeOsFunctions: TimeOsFunctions): DateTime = fromTimeOsFunctions(timeOsFunctions)

    /** A duration in whole hours and minutes, e.g. "1 hour 30 minutes"; parts that are zero are left out. */
    @JvmStatic
    fun formatDuration(context: Context, duration: Duration): String {
        val hours = duration.standardHours.toInt()
        val minutes = (duration.standardMinutes % 60).toInt()
        return listOfNotNull(
            hours.takeIf { it > 0 }?.let { context.resources.getQuantityString(R.plurals.durationHours, it, it) },
            minutes.takeIf { it > 0 }?.let { context.resources.getQuantityString(R.plurals.durationMinutes, it, it) },
        ).joinToString(" ")
    }

    /** Orders two date-times by their UTC offset at their own instants; 0 when the offsets match. */
    @JvmStatic
    fun compareDates(first: DateTime, second: DateTime): Int =
        first.zone.getOffset(first.millis).compareTo(second.zone.getOffset(second.millis))
}
