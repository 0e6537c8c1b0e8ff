/*
 * NotesManager is a singleton over the default Realm that stores note records and note elements,
 * reads them back as detached copies, shifts note timestamps between zones, and merges notes with
 * notes built from glucose readings that carry an episode start flag. Both save methods create the
 * object under a sequence-supplied id inside executeTransaction, then open the Realm again to
 * return an unmanaged copy. Query methods open the Realm with use and copy results out before it
 * closes. Many readers then call adjustTimestampForZone, which changes only those detached copies
 * in memory.
 */
package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.database.ext.executeTransaction
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NoteElementEntity
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.repository.SensorBaseRepository
import io.realm.Sort
import org.joda.time.DateTime
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone

/**
 * Manager for note-related database operations.
 */

object NotesManager : BaseDatabaseManager() {

    fun saveNote(notes: NotesEntity) : NotesEntity {

        // rec is used twice: as the primary key passed to createObject and as the lookup key when
        // the stored note is read back after the transaction.
        var rec = SequenceManager.nextNoteId

        var newNotes = NotesEntity()
        executeTransaction { realm ->
            newNotes = realm.createObject(NotesEntity::class.java, rec)

            newNotes.apply {
                timestampUTC = notes.timestampUTC
                timestampLocal = notes.timestampLocal
                timeZone = notes.timeZone
                comment = notes.comment
                // The reading is copied into Realm with copyToRealmOrUpdate so the managed note
                // references a managed reading; a null reading leaves the field unset.
                notes.glucoseReading?.let { glucoseReading = realm.copyToRealmOrUpdate(it)}

                // The !! makes a null noteElements list on the input throw inside the transaction;
                // elements are added only when the new object's own list is non-null.
                notes.noteElements!!.forEach {
                    noteElements?.add(it)
                }

                isDeleted = notes.isDeleted
                foodGramsCarbs = notes.foodGramsCarbs
                foodServingSize = notes.foodServingSize
                foodTag = notes.foodTag
                fastInsulinTag = notes.fastInsulinTag
                fastInsulinDose = notes.fastInsulinDose
                slowInsulinTag = notes.slowInsulinTag
                slowInsulinDose = notes.slowInsulinDose
                exerciseTag = notes.exerciseTag
                exerciseDurationInMinutes = notes.exerciseDurationInMinutes
            }

        }

        //return an unmanaged copy of the stored object
        var newobj :NotesEntity? = null

        getDefaultRealm().use { realm ->

            newobj = realm.where(NotesEntity::class.java).equalTo("id", rec)
                .findAll().lastOrNull()?.let {
                realm.copyFromRealm(it)
            }
        }

        // If the lookup by id finds nothing, the object created inside the transaction is returned
        // instead.
        return newobj ?: newNotes
    }

    fun saveNoteElement(noteType: Int,
                        subType: Int,
                        value: Double,
                        servingSize: Double) : NoteElementEntity {

        // Same pattern as saveNote: this id keys both createObject and the read-back query.
        var rec = SequenceManager.nextNoteElementId

        var newNoteElement = NoteElementEntity()
        executeTransaction { realm ->

            newNoteElement = realm.createObject(NoteElementEntity::class.java, rec)

            newNoteElement.apply {
                this.noteType = noteType
                this.subType = subType
                this.noteValue = value
                this.servingSize = servingSize
            }
        }

        //return an unmanaged copy of the stored object
        var newObj :NoteElementEntity? = null

        getDefaultRealm().use { realm ->

            newObj = realm.where(NoteElementEntity::class.java).equalTo("id", rec)
                .findAll().lastOrNull()?.let {
                realm.copyFromRealm(it)
            }
        }

        return newObj?: newNoteElement

    }

    /**
     * Returns the earliest non-deleted note at or after the instant; with notes at 10:00 and
     * 10:30, a query for 10:10 yields the 10:30 note.
     */
    fun getNoteAtTimestamp(dateTimeUTC: DateTime): NotesEntity? {

        getDefaultRealm().use { realm ->

            val query = realm.where(NotesEntity::class.java)

            query.greaterThanOrEqualTo("timestampUTC", dateTimeUTC.millis)
            query.equalTo("isDeleted", false)
            query.sort("timestampUTC", Sort.ASCENDING)

            return query.findFirst()?.let { note ->
                realm.copyFromRealm(note)
            }
        }
    }

    /**
     * Mirror of getNoteAtTimestamp: the latest non-deleted note at or before the instant, taken
     * first from a descending sort.
     */
    fun getNoteBeforeTimestamp(dateTimeUTC: DateTime): NotesEntity?{

        getDefaultRealm().use { realm ->

            val query = realm.where(NotesEntity::class.java)

            query.lessThanOrEqualTo("timestampUTC", dateTimeUTC.millis)
            query.equalTo("isDeleted", false)
            query.sort("timestampUTC", Sort.DESCENDING)

            return query.findFirst()?.let { note ->
                realm.copyFromRealm(note)
            }
        }
    }

    /**
     * Every active note is shifted with backwardsAdjust true. In masked mode readings are null, so
     * only the notes are returned.
     */
    fun getNotesWithReadings(): List<NotesEntity> {

        // Add log notes
        val notesList = getActiveNotes()
        notesList.forEach { note ->
            adjustTimestampForZone(note, true)
        }

        val readings =
            if (isMaskedMode()) null else GlucoseReadingManager.getAllReadings()
                .sortedBy { it.timestampUTC }

        return mergeWithEpisodeNotes(
            notes = notesList,
            readings = readings
        )
    }

    /**
     * Includes every stored element, with no filter.
     */
    fun getAllNoteElements() : List<NoteElementEntity> {

        getDefaultRealm().use { realm ->
            return realm.copyFromRealm(realm.where(NoteElementEntity::class.java).findAll())
        }
    }

    /**
     * Unlike getActiveNotes, this also returns notes flagged isDeleted, and it applies no zone
     * adjustment.
     */
    fun getAllNotes() : List<NotesEntity> {

        getDefaultRealm().use { realm ->
            return realm.copyFromRealm(realm.where(NotesEntity::class.java).findAll())
        }
    }

    /**
     * Latest means highest id, not newest timestamp, and deleted notes are not filtered out.
     */
    fun getLatestNote() :NotesEntity? {

        getDefaultRealm().use { realm ->
            return realm.where(NotesEntity::class.java).findAll()
                .sort("id").lastOrNull()?.let { realm.copyFromRealm(it) }
        }
    }

    fun getLatestGlucoseReading(): GlucoseReadingEntity? {
        // With no active sensor the result is null and GlucoseReadingManager is not queried.
        val latestSensor = SensorBaseRepository.getActiveSensor()
        return latestSensor?.let { sensor ->
            GlucoseReadingManager.getLatestCurrentGlucoseReading(sensor)
        }
    }

    fun getNotesWithReadingsInRange(fromDate: Date, endDate: Date) : List<NotesEntity> {

        // getNotesInRange already sorts by timestamp and applies the backward shift; this re-sorts
        // the result by id.
        val notesList = getNotesInRange(fromDate, endDate, true).sortedBy { it.id }
        val readings =
            if (isMaskedMode()) null else GlucoseReadingManager.getCurrentReadingsInRange(
                fromDate,
                endDate
            ).sortedBy { it.timestampUTC }

        return mergeWithEpisodeNotes(notesList, readings)
    }

    fun getActiveNotes() : List<NotesEntity> {

        getDefaultRealm().use { realm ->
            val query = realm.where(NotesEntity::class.java)

            // copyFromRealm keeps the id order of the sorted results.
            query.equalTo("isDeleted", false).sort("id")
            return realm.copyFromRealm(query.findAll())
        }
    }

    fun getNoteById(id: Int) : NotesEntity? {

        val list = getDefaultRealm().use { realm ->
            val query = realm.where(NotesEntity::class.java)

            // This findFirst result is discarded; the note comes from the findAll copy on the next
            // line.
            query.equalTo("id", id).findFirst()
            realm.copyFromRealm(query.findAll())
        }

        // Only the first match is adjusted and returned; an unknown id gives null.
        return list.firstOrNull()?.let { note ->
            adjustTimestampForZone(note, true)
            note
        }
    }

    fun getNotesInRange(fromDate: Date, endDate: Date, backwardsAdjust: Boolean) : List<NotesEntity> {

        val sortDirection = Sort.ASCENDING

        val list: MutableList<NotesEntity> =  getDefaultRealm().use { realm ->
            val query = realm.where(NotesEntity::class.java)

            // Realm's between includes both ends, compared on the stored UTC millis before any
            // zone shift.
            query.between(
                "timestampUTC",
                fromDate.time,
                endDate.time
            ).equalTo("isDeleted", false)

            realm.copyFromRealm(
                query.findAll().sort(
                    "timestampUTC",
                    sortDirection
                )
            )
        }

        // Apply timestamp adjustment
        list.forEach { adjustTimestampForZone(it, backwardsAdjust) }
        // The shift is applied after the Realm is closed, so it changes the returned copies only.
        return list

    }

    fun getNotesByIdArray(ids: Array<Int>) : List<NotesEntity> {

        val list: MutableList<NotesEntity> = getDefaultRealm().use { realm ->
        val query = realm.where(NotesEntity::class.java)

            // No isDeleted filter here, so deleted notes with matching ids are returned too,
            // sorted by stored timestamp.
            query.`in`("id", ids).sort("timestampUTC")

            realm.copyFromRealm(
                query.findAll()
            )
        }

        list.forEach { note ->
            // Perform the backward adjustment
            adjustTimestampForZone(note, true)
        }
        return list
    }


    /**
     * Unlike getNotesByIdArray, results are neither sorted nor zone-adjusted.
     */
    fun getNotesByIds(recordNumbers: List<Int>): List<NotesEntity> {
        val list = getDefaultRealm().use { realm ->
            val query = realm.where(NotesEntity::class.java)
            query.`in`("id", recordNumbers.toTypedArray())
            realm.copyFromRealm(query.findAll())
        }
        return list
    }

    fun findNoteMatchingLatestReading(): NotesEntity? {
        val latestReading = getLatestGlucoseReading()
        // When the latest reading is more than five minutes old, the answer depends only on the
        // latest note: e.g. a reading 7 minutes old and a note 2 minutes old returns that note,
        // unadjusted.
        if (latestReading != null && AppClock.currentTimeMillis() - latestReading.timestampUTC.time > 5 * 60 * 1000) {
            val latestNote = getLatestNote()
            if (latestNote != null && AppClock.currentTimeMillis() - latestNote.timestampUTC < 5  * 60 * 1000) {
                return latestNote
            }
            return null
        }
        // Reached with a fresh reading or none at all; no reading means no match.
        if (latestReading == null) return null

        val notes = getActiveNotes()
        // Newest ids are checked first, so the most recent note linked to the latest reading wins
        // and only that one is shifted.
        notes.sortedByDescending { it.id }.forEach { note ->
            if (note.glucoseReading != null && note.glucoseReading?.id == latestReading.id) {
                adjustTimestampForZone(note, true)
                return note
            }
        }
        return null
    }

    fun deleteNote(notes: NotesEntity) : Boolean {
        // Nothing is removed: the entity is written back with insertOrUpdate, so the stored
        // isDeleted value is whatever the caller set, and the Boolean comes from runSafely.
        return runSafely {
            insertOrUpdate(notes)
        }
    }

    /**
     * Adjusts the timestamp of a note for time zone changes.
     * @param note The note to adjust
     * @param backwardsAdjust If true, adjusts timestamp to account for time zone changes
     */
    private fun adjustTimestampForZone(note: NotesEntity, backwardsAdjust: Boolean) {
        // The same zone ID is parsed twice: TimeZone supplies raw and DST offsets and ZoneId
        // builds the zoned instant; ZoneId.of throws on an unknown ID, whereas
        // TimeZone.getTimeZone falls back to GMT.
        val zone = TimeZone.getTimeZone(note.timeZone)
        val timeZone: ZoneId = ZoneId.of(note.timeZone)
        val instant = Instant.ofEpochMilli(note.timestampUTC)
        val zonedEntryDateTime = instant.atZone(timeZone)

        // DST is tested at the note's own instant in its own zone, but dstOffset then takes the
        // device zone's dstSavings.
        val isDstActive = zone.inDaylightTime(Date(zonedEntryDateTime.toInstant().toEpochMilli()))
        val dstOffset = if (isDstActive) TimeZone.getDefault().dstSavings else 0

        // Backward shift adds (note raw plus savings) minus (device raw plus savings); e.g. a note
        // zone at raw +2h with 1h savings on a device at UTC with no DST moves +3h.
        if (backwardsAdjust) {
            note.timestampUTC =
                zonedEntryDateTime.toInstant().toEpochMilli() + (zone.rawOffset + zone.dstSavings - (TimeZone.getDefault().rawOffset + TimeZone.getDefault().dstSavings))
        } else if (zone.rawOffset < TimeZone.getDefault().rawOffset) {
            note.timestampUTC =
                zonedEntryDateTime.toInstant().toEpochMilli() + (zone.rawOffset - (TimeZone.getDefault().rawOffset + dstOffset) * 2)
        } else if (zone.rawOffset > TimeZone.getDefault().rawOffset) {
            note.timestampUTC =
                zonedEntryDateTime.toInstant().toEpochMilli() + (zone.rawOffset - TimeZone.getDefault().rawOffset + dstOffset * 2)
        }
    }

    /**
     * Merges notes with glucose readings that have episode start flags.
     * @param notes List of notes to merge with readings
     * @param readings List of glucose readings that may contain episode start flags
     * @return Merged list of notes containing both original notes and generated notes from readings
     */
    private fun mergeWithEpisodeNotes(
        notes: List<NotesEntity>?,
        readings: List<GlucoseReadingEntity>?
    ): List<NotesEntity> {
        val resultList = mutableListOf<NotesEntity>()
        // A null notes list yields an empty result, even if readings exist.
        if (notes != null) {
            if(!isMaskedMode()) {
                // Generated ids continue after the highest existing id, or after 0 when there are
                // no notes; with a highest id of 12, generated notes get 13, 14 and so on.
                var startCount = notes.takeIf { it.isNotEmpty() }?.sortedBy { it.id }
                    ?.last()?.id ?: 0
                readings?.let { safeReadingsList ->
                    if (safeReadingsList.isNotEmpty()) {
                        safeReadingsList.forEach { reading ->
                            if (reading.isBackfilled) {
                                // Backfilled readings never produce a generated note.
                                return@forEach
                            }
                            // Flag values 0 and 8 are excluded; any other flag builds a note from
                            // the reading.
                            if (reading.episodeStartFlag != 0 && reading.episodeStartFlag != 8) {
                                val noteFromReading = NotesEntity(reading)
                                var noteTime = noteFromReading.entryDateTime.minuteOfDay().roundFloorCopy()
                                // Check if note already exists with same glucose reading and time
                                val noteFound = notes.any { existingNote ->
                                    existingNote.glucoseReading?.id == reading.id &&
                                            existingNote.entryDateTime.minuteOfDay().roundFloorCopy() == noteTime
                                }
                                // A generated note is added only when no existing note links the
                                // same reading at the same floored minute, so repeated calls don't
                                // duplicate episode notes.
                                if (!noteFound) {
                                    startCount++
                                    noteFromReading.id = startCount
                                    adjustTimestampForZone(noteFromReading, true)
                                    resultList.add(noteFromReading)
                                }
                            }
                            reading.alarmEpisodeFlag
                        }
                    }
                }
            }

            // Add original notes after generated ones
            resultList.addAll(notes)
        }
        // Generated notes come first and the original notes follow in their given order; the
        // combined list is not re-sorted by time.
        return resultList
    }
}
