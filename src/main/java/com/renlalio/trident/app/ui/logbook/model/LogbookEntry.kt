package com.renlalio.trident.app.ui.logbook.model

import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.util.TimeAware
import org.joda.time.DateTime

/** One row of the logbook: a note, or the time-zone change between two notes. */
class LogbookEntry<T : TimeAware>(val item: T) {

    enum class Type { NOTE, TIME_ZONE_CHANGE }

    val type: Type get() = if (item is NotesEntity) Type.NOTE else Type.TIME_ZONE_CHANGE

    val dateTime: DateTime get() = item.entryDateTime

    /** The instant the row stands at, in epoch milliseconds. */
    fun sortKey(): Long = dateTime.millis
}
