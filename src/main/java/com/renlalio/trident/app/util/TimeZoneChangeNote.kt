package com.renlalio.trident.app.util

import android.content.Context
import android.text.format.DateUtils
import com.renlalio.trident.app.entities.NotesEntity
import org.joda.time.DateTime

/**
 * The logbook row between two entries made with different UTC offsets: the time before the change,
 * the time after it, and the time of the later entry as the phone shows it.
 */
class TimeZoneChangeNote(
    previous: NotesEntity,
    current: NotesEntity,
    context: Context,
    is24Hour: Boolean
) : TimeAware {

    private val timeZoneChange = TimeZoneChange(
        previous.entryDateTime,
        current.entryDateTime,
        DateUtils.formatDateTime(
            context,
            current.entryDateTime.millis,
            DateUtils.FORMAT_SHOW_TIME or if (is24Hour) DateUtils.FORMAT_24HOUR else 0
        )
    )

    override val entryDateTime: DateTime get() = timeZoneChange.getNewTime()

    fun getTimeZoneChange(): TimeZoneChange = timeZoneChange

    class TimeZoneChange(private val previousTime: DateTime, private val newTime: DateTime, private val changeTime: String) {
        fun getPreviousTime(): DateTime = previousTime
        fun getNewTime(): DateTime = newTime
        fun getChangeTime(): String = changeTime
    }
}
