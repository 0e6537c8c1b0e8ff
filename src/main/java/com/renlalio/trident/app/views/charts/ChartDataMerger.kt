package com.renlalio.trident.app.views.charts

import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.ui.logbook.model.LogbookEntry
import com.renlalio.trident.app.util.TimeAware
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/** Puts a day's readings and notes on one time line. */
object ChartDataMerger {

    private const val MINUTE_MILLIS = 60000L

    /**
     * The day's start as the zone of the day's first reading shows it, when that zone's offset
     * differs from the start's; null keeps the start.
     */
    fun adjustStart(start: DateTime, readings: List<GlucoseReadingEntity>): DateTime? =
        readings.minByOrNull { it.timestampUTC }?.let { inReadingZone(start, it) }

    /** Like adjustStart, for the day's end and its last reading. */
    fun adjustEnd(end: DateTime, readings: List<GlucoseReadingEntity>): DateTime? =
        readings.maxByOrNull { it.timestampUTC }?.let { inReadingZone(end, it) }

    private fun inReadingZone(time: DateTime, reading: GlucoseReadingEntity): DateTime? {
        val zone = DateTimeZone.forTimeZone(reading.timeZone2)
        return if (zone.getOffset(time.millis) != time.zone.getOffset(time.millis)) time.withZoneRetainFields(zone) else null
    }

    /** A merged entry's place: its UTC instant, then its note id, so notes of one instant each keep their own. */
    data class Key(val instant: Long, val id: Int) : Comparable<Key> {
        override fun compareTo(other: Key) = compareValuesBy(this, other, Key::instant, Key::id)
    }

    /**
     * The readings and note entries keyed by their UTC instant and note id. A note without a reading
     * takes the reading of its minute; a reading no note takes stands as a note with id -1 in its zone.
     */
    fun merge(readings: List<GlucoseReadingEntity>, notes: List<LogbookEntry<TimeAware>>): Map<Key, LogbookEntry<TimeAware>> {
        val merged = HashMap<Key, LogbookEntry<TimeAware>>()
        val taken = HashSet<Long>()
        notes.forEach { entry ->
            val note = entry.item as NotesEntity
            if (note.glucoseReading == null) {
                readings.firstOrNull { it.timestampUTC.time / MINUTE_MILLIS == note.timestampUTC / MINUTE_MILLIS }
                    ?.let { note.glucoseReading = it }
            }
            note.glucoseReading?.let { taken.add(it.compositeKey) }
            merged[Key(note.timestampUTC, note.id)] = entry
        }
        readings.filter { it.compositeKey !in taken }.forEach { reading ->
            val instant = reading.timestampUTC.time
            if (merged.keys.none { it.instant == instant }) {
                merged[Key(instant, -1)] = LogbookEntry(
                    NotesEntity(-1, instant, reading.timestampLocal.time, reading.timeZone, "") as TimeAware
                )
            }
        }
        return merged
    }
}
