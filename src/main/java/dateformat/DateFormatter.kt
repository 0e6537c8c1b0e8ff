package dateformat

import android.content.Context
import android.text.format.DateUtils
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime

/** Formats dates for display in the device's locale; flags are android.text.format.DateUtils FORMAT_* flags. */
object DateFormatter {
    @JvmStatic
    fun format(context: Context?, dateTime: DateTime, flags: Int): String? =
        context?.let { DateUtils.formatDateTime(it, dateTime.millis, flags) }

    /** A time of day, formatted as today's. */
    @JvmStatic
    fun format(context: Context?, localTime: LocalTime, flags: Int): String? =
        format(context, localTime.toDateTimeToday(), flags)

    /** A date, formatted at the start of its day. */
    @JvmStatic
    fun format(context: Context?, localDate: LocalDate, flags: Int): String? =
        format(context, localDate.toDateTimeAtStartOfDay(), flags)
}
