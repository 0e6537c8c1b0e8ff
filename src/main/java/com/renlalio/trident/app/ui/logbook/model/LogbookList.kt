package com.renlalio.trident.app.ui.logbook.model

import com.renlalio.trident.app.util.TimeAware
import org.joda.time.LocalDate
import java.util.TreeMap

/** Logbook entries grouped by the calendar day they were made on, in their own time zone. */
class LogbookList {

    private val entriesByDate = TreeMap<LocalDate, MutableList<LogbookEntry<TimeAware>>>()

    /** The days that have entries, oldest first. */
    val dates: List<LocalDate>? get() = entriesByDate.keys.toList()

    fun add(entry: LogbookEntry<out TimeAware>) {
        @Suppress("UNCHECKED_CAST")
        entriesByDate.getOrPut(entry.dateTime.toLocalDate()) { mutableListOf() }
            .add(entry as LogbookEntry<TimeAware>)
    }

    fun entriesFor(date: LocalDate): List<LogbookEntry<TimeAware>> = entriesByDate[date] ?: emptyList()
}
