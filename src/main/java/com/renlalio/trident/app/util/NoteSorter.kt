/*
 * Sorts notes into TreeSets ordered by local calendar day, local clock time, UTC timestamp and
 * note id. Each public sort passes key lambdas from the private properties, in priority order,
 * to compareBy, and the result becomes the TreeSet's comparator. The
 * helpers clockDateAsInt and convertUtcToLocal produce the local-time keys, and they are also
 * public for direct use. A TreeSet keeps only one of any notes its comparator ranks as equal, so
 * the id key is what keeps distinct notes apart when their earlier keys tie.
 */
package com.renlalio.trident.app.util

import com.renlalio.trident.app.entities.NotesEntity
import org.joda.time.DateTimeZone
import java.util.SortedSet
import java.util.TreeSet

object NoteSorter {
    private val TAG = this.javaClass.name

    /**
     * Key lambdas read by the sort methods. Each getter returns a new lambda on every access, and
     * a nullable key means a note may supply null for that field.
     */
    private val clockDateKey: (NotesEntity) -> Int get() = { n: NotesEntity -> clockDateAsInt(n) }
    private val utcTimestampKey: (NotesEntity) -> Long? get() = { n: NotesEntity -> n.timestampUTC }
    private val noteIdKey: (NotesEntity) -> Int? get() = { n: NotesEntity -> n.id }
    private val clockDateTimeKey: (NotesEntity) -> Long get() = { n: NotesEntity -> convertUtcToLocal(n) }
    private val utcTimestampOrder: (NotesEntity) -> Long? get() = { n: NotesEntity -> n.timestampUTC }
    private val noteIdOrder: (NotesEntity) -> Int? get() = { n: NotesEntity -> n.id }
    private val utcTimestampSortKey: (NotesEntity) -> Long? get() = { n: NotesEntity -> n.timestampUTC }
    private val noteIdSortKey: (NotesEntity) -> Int? get() = { n: NotesEntity -> n.id }

    /**
     * Packs the local date as year*10000 + month*100 + day, so month 3 and day 7 add 307. Because
     * month stays under 100 and day under 100, integer order matches calendar order, and every
     * time on one day gives the same key.
     */
    fun clockDateAsInt(noteEntity: NotesEntity): Int {
        val localDateTime = noteEntity.entryDateTime.toLocalDateTime()
        val localDateAsInt = localDateTime.year * 10000 +
                localDateTime.monthOfYear * 100 +
                localDateTime.dayOfMonth
        return localDateAsInt
    }

    /**
     * Joda's DateTimeZone.forID treats a null id as the default zone and throws
     * IllegalArgumentException for an unrecognised id. convertUTCToLocal adds that zone's offset
     * at the instant, so a note in a zone with offset +2h sorts 7,200,000 ms later than its UTC
     * value.
     */
    fun convertUtcToLocal(noteEntity: NotesEntity): Long {
        val localDateTime = DateTimeZone.forID(noteEntity.timeZone)
            .convertUTCToLocal(noteEntity.timestampUTC)
        return localDateTime
    }

    /**
     * Notes that share a local day are ordered by UTC timestamp, and then by id.
     */
    fun sortByClockDateAndUtc(notes: List<NotesEntity>): SortedSet<NotesEntity> {
        val size = notes.size
        val sizeMessage = "listToTreeSetSortByClockDateAndUtcDateTime(): notes.size()==$size"

        // SORT BY (1) Clock Date, (2) UTC Date then (3) NoteEntity.id (this is a stable sort)
        val primaryKey = clockDateKey
        val secondaryKey = utcTimestampKey
        val tertiaryKey = noteIdKey

        val comparator = compareBy(primaryKey, secondaryKey, tertiaryKey)
        // addAll inserts through the comparator, so two notes that tie on every key keep only the
        // first one added.
        val noteEntityTreeSet: SortedSet<NotesEntity> = TreeSet(comparator)
        noteEntityTreeSet.addAll(notes)

        val noteEntityTreeSetSize = noteEntityTreeSet.size
        val afterSizeMessage = "listToTreeSetSortByClockDateAndUtcDateTime(): AFTER noteEntityTreeSet.size()==$noteEntityTreeSetSize"

        return noteEntityTreeSet
    }

    /**
     * SORT BY (1) (clock) Date and local time, (2) UTC date and local time, then (3) NoteEntity.id (this is a stable sort)
     */
    fun sortByClockDateTimeAndUtc(notes: List<NotesEntity>): SortedSet<NotesEntity> {
        val size = notes.size
        val sizeMessage = "listToTreeSetSortByClockDateTimeAndUtcDateTime(): notes.size()==$size"

        // SORT BY (1) (clock) Date and local time, (2) UTC date and local time, then (3) NoteEntity.id (this is a stable sort)
        val primaryKey = clockDateTimeKey
        val secondaryKey = utcTimestampOrder
        val tertiaryKey = noteIdOrder

        val comparator = compareBy(primaryKey, secondaryKey, tertiaryKey)
        val noteEntityTreeSet: SortedSet<NotesEntity> = TreeSet(comparator)
        noteEntityTreeSet.addAll(notes)

        val noteEntityTreeSetSize = noteEntityTreeSet.size
        val afterSizeMessage = "listToTreeSetSortByClockDateTimeAndUtcDateTime(): AFTER noteEntityTreeSet.size()==$noteEntityTreeSetSize"

        return noteEntityTreeSet
    }

    /**
     * Sorts by (1) UTC Date then (2) NoteEntity.id (this is a stable sort)
     */
    fun sortByUtcTimestampAndId(notes: List<NotesEntity>): SortedSet<NotesEntity> {
        // SORT BY (1) UTC Date then (2) NoteEntity.id (this is a stable sort)
        val primaryKey = utcTimestampSortKey
        val secondaryKey = noteIdSortKey

        val comparator = compareBy(primaryKey, secondaryKey)
        val noteEntityTreeSet: SortedSet<NotesEntity> = TreeSet(comparator)
        noteEntityTreeSet.addAll(notes)

        return noteEntityTreeSet
    }
}
