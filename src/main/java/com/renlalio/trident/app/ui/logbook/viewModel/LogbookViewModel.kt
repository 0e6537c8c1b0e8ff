/*
 * Keeps an in-memory logbook of all notes that have readings, builds it lazily on the IO
 * dispatcher and reports UI results as LogbookUiEvent objects on one LiveData stream, with day
 * views going to a second stream. The cached logbook and allNotesList are filled by createLogbook
 * and getCalendarPickerDates, copied to AlarmNotesHolder by persistLogbook, and set back to null
 * after every save or delete so the next request reloads from the database. Saving a note goes
 * from buildNoteElements to createNoteEntity, then clears the cache and emits NoteSaved.
 * setPromptTime must run before resolveEntryTime, because logbookDate has no value until then.
 * Work on the IO dispatcher publishes with postValue; paths that answer from the cache publish
 * with setValue.
 */
package com.renlalio.trident.app.ui.logbook.viewModel

import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.renlalio.trident.app.database.DataRetentionSettings
import com.renlalio.trident.app.database.RealmDatabaseConfig
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.database.managers.SequenceManager
import app.units2.CarbUnit
import notes.MealType
import notes.ExerciseType
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NoteElementEntity
import notes.NoteType
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.logbook.model.AlarmNotesHolder
import com.renlalio.trident.app.ui.logbook.model.LogbookEntry
import com.renlalio.trident.app.ui.logbook.model.LogbookList
import settings.DisplaySettings
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.upload.libreView.LVDataUploadEvent
import com.renlalio.trident.app.util.CurrentUser
import com.renlalio.trident.app.util.DateTimeHelper
import com.renlalio.trident.app.util.TimeAware
import com.renlalio.trident.app.util.TimeZoneChangeNote
import com.renlalio.trident.app.util.add
import com.renlalio.trident.app.util.addDays
import com.renlalio.trident.app.views.charts.ChartDataMerger

import io.realm.RealmList
import io.realm.exceptions.RealmPrimaryKeyConstraintException

import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalTime

class LogbookViewModel(application: Application) : AndroidViewModel(application) {

    private val context: Context = application.applicationContext
    private val settingsManager = SettingsManager
    private val TAG = LogbookViewModel::class.java.name
    /**
     * Every LogbookUiEvent result goes through this one stream, and observers tell the results
     * apart by subclass.
     */
    private val _logbookUiLiveEvent = LiveEvent<LogbookUiEvent>()
    val logbookUiLiveEvent: LiveData<LogbookUiEvent> get() = _logbookUiLiveEvent
    /**
     * A MutableLiveData keeps its last value, so an observer that subscribes again gets the latest
     * ActualNotesState straight away.
     */
    private val _showActualNotesEvent = MutableLiveData<LogbookViewState>()
    val showActualNotesEvent: LiveData<LogbookViewState> get() = _showActualNotesEvent

    // Written by setPromptTime; promptForTimeModel is never read.
    private var hour: Int = 0
    private var minute: Int = 0
    /**
     * Read only by combineLogbookDateTime. Reading it before setPromptTime has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var logbookDate: LocalDate
    private var promptForTimeModel: DateTime? = null

    /**
     * Null means the logbook has not been built yet. The createLogbook and getActualNotes paths
     * also rebuild when it is present but has no dates.
     */
    private var logbook: LogbookList? = null
    /**
     * Once loaded, this list is sorted by entryDateTime, so entries are added to the logbook in
     * chronological order.
     */
    private var allNotesList: List<NotesEntity>? = null

    /**
     * Saves the cached notes and logbook to AlarmNotesHolder.
     */
    private fun persistLogbook() {
        // clearCache calls this after it has set both fields to null, so the holder is given nulls
        // in that case.
        AlarmNotesHolder.setNotes(allNotesList)
        AlarmNotesHolder.setLogbook(logbook)
    }

    /**
     * Returns the current [logbook]; never returns null.
     */
    fun getLogbookOrEmpty(): LogbookList = logbook ?: LogbookList()

    /**
     * Resolves the prompt time on the logbook date to an entry time.
     *
     * Times in the future are returned as they are. Otherwise the reading and the note at that
     * time are looked up; if the earliest of them was recorded with another UTC offset, the
     * same wall-clock time is placed in that time zone.
     */
    private fun resolveEntryTime(): DateTime {
        // The zone comes from the user's setting, not from the device default.
        val timeZone = DateTimeZone.forTimeZone(CurrentUser.getTimeZone())
        val entryTime = combineLogbookDateTime(hour, minute, timeZone)

        // No reading or note can lie after the current AppClock time, so a future time skips the
        // lookups.
        if (entryTime > DateTime(AppClock.getCurrentTime())) {
            return entryTime
        }

        // Both lookups use the same instant. When neither finds anything, the time stays in the
        // user's zone.
        val reading = DataRetentionSettings.getInstance().getReadingAt(entryTime.toDate())
        val note = NotesManager.getNoteAtTimestamp(entryTime)
        if (reading == null && note == null) {
            return entryTime
        }

        // Time zones of the found reading and note, keyed by their instants.
        val merged = HashMap<Date, TimeZone>()
        // Entries are keyed by instant. If the reading and the note share an instant, the note's
        // zone is stored last and replaces the reading's zone.
        reading?.let { merged[it.timestampUTC] = it.timeZone2 }
        note?.let { merged[it.entryDateTime.toDate()] = TimeZone.getTimeZone(it.timeZone) }

        // The map holds at least one entry and at most two, so firstKey below cannot throw.
        val sortedMap = merged.toSortedMap()
        var start: ZonedDateTime = ZonedDateTime.ofInstant(
            entryTime.toDate().toInstant(), entryTime.zone.toTimeZone().toZoneId()
        )
        val nearestBeforeKey = sortedMap.firstKey()
        // This is null only when the stored zone itself was null, and in that case start stays in
        // the user's zone.
        val nearestBeforeTimeZone = merged[nearestBeforeKey]
        if (nearestBeforeTimeZone != null) {
            // The comparison uses offsets in seconds, not zone IDs. Two different zones with the
            // same offset at those instants leave start unchanged.
            val zonedStart = start.offset.totalSeconds
            val candidate = ZonedDateTime.ofInstant(nearestBeforeKey.toInstant(), nearestBeforeTimeZone.toZoneId())
            val zonedCandidate = candidate.offset.totalSeconds
            if (zonedCandidate != zonedStart) {
                // The wall-clock time is kept and the zone is swapped. Example: the user is at
                // UTC+1 (3600 s) and the entry is at 08:00, but the record was taken at UTC-5
                // (-18000 s). The result is 08:00 at UTC-5, an instant six hours later.
                start = ZonedDateTime.ofInstant(
                    entryTime.toDate().toInstant(),
                    ZoneId.of(entryTime.zone.id)
                ).withZoneSameLocal(nearestBeforeTimeZone.toZoneId())
            }
        }

        return start.toDateTime()
    }


    /**
     * Joda's LocalDate.toDateTime(LocalTime, zone) throws IllegalArgumentException when that local
     * time falls in a DST gap, which sends the call to the catch branch.
     */
    private fun combineLogbookDateTime(
        hour: Int,
        minute: Int,
        timeZone: DateTimeZone
    ): DateTime =
        try {
            // The fallback below starts from timeZone's midnight. For
            // example, 2:30 adds 9,000,000 ms, which reads as 03:30 in a zone that skips 02:00 to
            // 03:00.
            logbookDate.toDateTime(LocalTime(hour, minute), timeZone)
        } catch (e: IllegalArgumentException) {
            // The local time does not exist in this zone (DST gap): add the offset from midnight instead.
            logbookDate.toDateTimeAtStartOfDay(timeZone).plusMillis(hour * 3600000 + minute * 60000)
        }

    /**
     * Builds the list of entries for one day and inserts a TimeZoneChangeNote wherever
     * DateTimeHelper.compareDates reports that two consecutive records differ. A marker is also
     * placed before the first record when it differs from the last record before the day. The
     * result is posted as EntriesLoaded. When nothing is produced, the given entries are posted
     * unchanged.
     */
    fun getTzChangesForLogbook(logbookDate: LocalDate, logBookEntries: List<LogbookEntry<TimeAware>>) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val list = arrayListOf<LogbookEntry<TimeAware>>()
                // LocalDate.toDate gives midnight in the device's default zone, so these bounds
                // are that day's midnight and the next day's midnight in that zone.
                var startTime = DateTime(logbookDate.toDate())
                var endTime = DateTime(logbookDate.toDate().addDays(1))

                // Keeping the fields but labelling them UTC+12 moves the instant earlier, and
                // UTC-12 moves it later. For the 10th, the query runs from the 9th 12:00 UTC to
                // the 11th 12:00 UTC, which covers the day as it falls in any zone.
                val initialStartTime = startTime
                    .withZoneRetainFields(DateTimeZone.forOffsetHours(12))
                    .withZone(startTime.zone)
                val initialEndTime = endTime
                    .withZoneRetainFields(DateTimeZone.forOffsetHours(-12))
                    .withZone(endTime.zone)

                val dataset = DataRetentionSettings.getInstance()
                    .getReadingsBetween(initialStartTime.toDate(), initialEndTime.toDate())

                // The merger may move each bound based on the readings found. A null result leaves
                // the bound as it was.
                ChartDataMerger.adjustStart(startTime, dataset)?.let { startTime = it }
                ChartDataMerger.adjustEnd(endTime, dataset)?.let { endTime = it }

                // The scan window starts one day early so that readings before the day are present
                // when previousScan is chosen. The list is ordered by recordNumber, not by
                // timestamp.
                val scanStartTime = startTime.plusDays(-1)
                val scanData = DataRetentionSettings.getInstance()
                    .getReadingsBetween(scanStartTime.toDate(), endTime.toDate(), true)
                    .sortedBy { it.recordNumber }

                // Midnight wall-clock fields are relabelled as UTC, so readings from different
                // zones are compared by their local clock time. The range is inclusive, so a
                // reading at exactly the next midnight is kept.
                val interestedDay = DateTime(logbookDate.toDate()).withZoneRetainFields(DateTimeZone.UTC)
                val nextDay = DateTime(logbookDate.toDate().addDays(1)).withZoneRetainFields(DateTimeZone.UTC)

                val filteredScans = scanData.filter {
                    val scanDateTime = DateTime(it.timestampLocal).withZoneRetainFields(DateTimeZone.UTC)
                    scanDateTime in interestedDay..nextDay
                }

                // Each reading's real instant is converted to UTC and compared against the
                // relabelled midnight.
                val previousScanDataBeforeInterestedDate = scanData
                    .filter { it.zonedTimestamp.withZoneSameInstant(ZoneId.of("UTC")).toDateTime() < interestedDay }

                // reversed().first() takes the reading with the highest recordNumber before the
                // day. When there is none and the day has no readings either, there is no previous
                // scan.
                val previousScan = if (previousScanDataBeforeInterestedDate.isNotEmpty()) {
                    previousScanDataBeforeInterestedDate.reversed().first()
                } else if (filteredScans.isEmpty()) {
                    null
                } else {
                    val firstRecordDate = interestedDay.toDate()
                    // The query point is moved back by the default zone's DST saving, for example
                    // 3,600,000 ms in a zone with a one-hour shift, or 0 where the zone has no
                    // DST.
                    DataRetentionSettings.getInstance().getReadingBefore(
                        firstRecordDate.add(Calendar.MILLISECOND, -TimeZone.getDefault().dstSavings)
                    )
                }

                // 0 when there is no previous scan. previousScan is then null, so the scan branch
                // below is not taken.
                val previousScanUTCTimestamp = previousScan?.let {
                    DateTime(it.timestampUTC).withZoneRetainFields(DateTimeZone.UTC).millis
                } ?: 0L

                // The same midnight fields are relabelled into the user's zone, which gives
                // midnight in that zone.
                val interestedDayLocalDate =
                    interestedDay.withZoneRetainFields(DateTimeZone.forTimeZone(CurrentUser.getTimeZone()))
                val previousNote = NotesManager.getNoteBeforeTimestamp(interestedDayLocalDate)

                // This is the note's timestampLocal, or 0 when there is no note, so any previous
                // scan is later than a missing note.
                val previousNoteUTCTimestamp = previousNote?.timestampLocal ?: 0L

                // The scan wins only when it is strictly later than the note, so a tie goes to the
                // note. The scan is wrapped in a NotesEntity so it can be passed to
                // TimeZoneChangeNote.
                val previousRecord: LogbookEntry<NotesEntity>? =
                    if (previousScan != null &&
                        previousNoteUTCTimestamp < previousScanUTCTimestamp
                    ) {
                        // The scan's local clock time is placed in its own recorded zone and then
                        // converted to UTC millis, which gives its true instant.
                        val recordZoneDT = DateTime(previousScan.timestampLocal)
                            .withZoneRetainFields(DateTimeZone.forTimeZone(previousScan.timeZone2))
                        val recordUTCTimestamp = recordZoneDT.withZone(DateTimeZone.UTC).millis

                        // An id of -1 marks this as a record built from a reading rather than a
                        // stored note.
                        val notesEntity = NotesEntity(
                            -1,
                            recordUTCTimestamp,
                            previousScan.timestampLocal.time,
                            previousScan.timeZone2.id,
                            previousScan.lifeCount.toString()
                        )

                        LogbookEntry(notesEntity)
                    } else previousNote?.let { LogbookEntry(it) }

                // Only the NOTE entries are taken from the given list, because the readings come
                // from filteredScans. The merged map is then ordered by its keys in natural order.
                val notes = logBookEntries
                    .filter { it.type == LogbookEntry.Type.NOTE }
                val sortedMergedItems = ChartDataMerger.merge(filteredScans, notes)
                    .toSortedMap(naturalOrder())

                var previousMergedItem: NotesEntity? = null
                sortedMergedItems.forEach {
                    // Every merged item is cast to NotesEntity. Items with id -1 are used only for
                    // the marker comparison and are never added to the list.
                    val currentMergedItem = it.value.item as NotesEntity
                    val pmi = previousMergedItem

                    // The marker is added before the current item, so it sits between the two
                    // records it compares.
                    if (pmi != null && DateTimeHelper.compareDates(pmi.entryDateTime, currentMergedItem.entryDateTime) != 0) {
                        list.add(
                            LogbookEntry(
                                TimeZoneChangeNote(pmi, currentMergedItem, context, false)
                            )
                        )
                    }

                    // The unchecked cast is guarded by the TimeAware check on the wrapped item.
                    if (currentMergedItem.id != -1 && it.value.item is TimeAware)
                        list.add(it.value as LogbookEntry<TimeAware>)
                    previousMergedItem = currentMergedItem
                }

                // Compares the previous record with the first merged item and adds one more change
                // marker between them when they differ.
                if (previousRecord != null && sortedMergedItems.size > 0) {
                    // firstKey cannot throw, because the map was checked to be non-empty.
                    val firstMergedItem = sortedMergedItems[sortedMergedItems.firstKey()]
                    if (firstMergedItem != null &&
                        DateTimeHelper.compareDates(previousRecord.dateTime, firstMergedItem.dateTime) != 0
                    ) {
                        val previous = previousRecord.item as NotesEntity
                        val firstMerged = firstMergedItem.item as NotesEntity
                        // Inserting at index 0 puts this marker ahead of everything the loop
                        // added.
                        list.add(0, LogbookEntry(TimeZoneChangeNote(previous, firstMerged, context, false)))
                    }
                }

                if (list.isEmpty()) {
                    list.addAll(logBookEntries)
                }

                // postValue is used because this runs on an IO thread.
                _logbookUiLiveEvent.postValue(LogbookUiEvent.EntriesLoaded(list))
            }
        }

    }

    /**
     * Updates the prompt time and date for manual note entry.
     */
    fun setPromptTime(hour: Int, minute: Int, logDate: LocalDate) {
        this.hour = hour
        this.minute = minute
        logbookDate = logDate
        // This uses the system clock, not AppClock.
        promptForTimeModel = DateTime.now()
    }

    /**
     * Prepares the arguments bundle and emits [LogbookUiEvent.NavigateToAddNote].
     */
    fun navigateToAddNote(hours: Int, minutes: Int, logbookDate: LocalDate) {
        // Must come first, because resolveEntryTime reads hour, minute and logbookDate.
        setPromptTime(hours, minutes, logbookDate)
        // The value is a Joda DateTime, which bundleOf stores as a Serializable.
        val bundle = bundleOf(
            "com.freestylelibre3.app.es.extras.DATE_TIME" to resolveEntryTime(),
            "LogBookSourcePage" to "LogBookListFragment"
        )
        // setValue, so this must be called on the main thread.
        _logbookUiLiveEvent.value = LogbookUiEvent.NavigateToAddNote(bundle)
    }

    val isMaskedMode: Boolean
        get() {
            // Read on every access and not cached, so a change in the display setting shows up
            // straight away.
            return DisplaySettings.isMaskedMode();
        }

    /**
     * With foreceClear false, only the in-memory fields are dropped and AlarmNotesHolder keeps its
     * previous contents.
     */
    fun clearCache(foreceClear: Boolean = true) {
        logbook = null
        allNotesList = null
        if(foreceClear){
            persistLogbook()
        }
    }

    fun createLogbook() {
        val logbookObj = logbook
        if (logbookObj == null || logbookObj.dates?.isEmpty()!!) {
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    // The database is read only once per cache lifetime. A logbook that exists but
                    // is empty is refilled from this same list.
                    if (allNotesList == null) {
                        allNotesList = NotesManager.getNotesWithReadings().sortedBy { it.entryDateTime }
                    }

                    if (logbook == null) {
                        logbook = LogbookList()
                    }

                    val currentList = allNotesList
                    if (currentList != null) {
                        currentList.forEach {
                            logbook?.add(LogbookEntry(it))
                        }
                    }

                    // The event is posted before the holder is updated, and both happen on the IO
                    // thread.
                    _logbookUiLiveEvent.postValue(LogbookUiEvent.LogbookReady(logbook ?: LogbookList()))
                    persistLogbook()
                }
            }
        } else {
            // Cache hit: answers synchronously with setValue, so it must be called on the main
            // thread.
            _logbookUiLiveEvent.value = LogbookUiEvent.LogbookReady(logbook ?: LogbookList())
        }
    }

    /**
     * Runs on the IO dispatcher. It builds the note elements, saves the note, clears the cache and
     * posts NoteSaved, which carries the saved note or null.
     */
    fun createNoteEntityAndUpdateUI(
        currentNotesEntity: NotesEntity?,
        dateTime: DateTime,
        noteComment: String,
        sourcePage: String,
        currentGlucose: GlucoseReadingEntity?,
        isFoodNoteChecked: Boolean,
        isFastInsulinChecked: Boolean,
        isSlowInsulinChecked: Boolean,
        isExerciseChecked: Boolean,
        fastInsulinValue: Double,
        slowInsulinValue: Double,
        exerciseIntensity: ExerciseType,
        exerciseTimeValue: Double,
        foodServingSize: Double,
        foodTypeSelected: MealType,
        isEditMode: Boolean
    ) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val noteElements = buildNoteElements(
                    currentNotesEntity,
                    isFoodNoteChecked,
                    isFastInsulinChecked,
                    isSlowInsulinChecked,
                    isExerciseChecked,
                    fastInsulinValue,
                    slowInsulinValue,
                    exerciseIntensity,
                    exerciseTimeValue,
                    foodServingSize,
                    foodTypeSelected,
                    isEditMode
                )
                
                val newNote = createNoteEntity(
                    currentNotesEntity, 
                    currentGlucose, 
                    isEditMode, 
                    dateTime, 
                    noteElements, 
                    noteComment, 
                    sourcePage
                )

                // Clears the cache so the next createLogbook reloads from the database. A null
                // newNote means the save failed, and NoteSaved still carries it; an edited note
                // then stays as it was.
                if (newNote == null && isEditMode && currentNotesEntity != null) NotesManager.deleteNote(currentNotesEntity.apply { isDeleted = false })
                // The default argument also passes the nulled cache to AlarmNotesHolder.
                clearCache()

                _logbookUiLiveEvent.postValue(LogbookUiEvent.NoteSaved(newNote))
            }
        }
    }

    /**
     * Adds one element per checked category, in the order food, fast insulin, slow insulin,
     * exercise, and logs an analytics event for each. For food, grams go in the third
     * saveNoteElement argument and servings in the fourth.
     */
    private fun buildNoteElements(
        currentNotesEntity: NotesEntity?,
        isFoodNoteChecked: Boolean,
        isFastInsulinChecked: Boolean,
        isSlowInsulinChecked: Boolean,
        isExerciseChecked: Boolean,
        fastInsulinValue: Double,
        slowInsulinValue: Double,
        exerciseIntensity: ExerciseType,
        exerciseTimeValue: Double,
        foodServingSize: Double,
        foodTypeSelected: MealType,
        isEditMode: Boolean
    ): RealmList<NoteElementEntity> {
        val noteElements = RealmList<NoteElementEntity>()

        // Food Note
        if (isFoodNoteChecked) {
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Notes.NoteTypeFood.key)
            var carbsAdded = false
            // When editing a note that already has food, the note's own carb unit takes priority,
            // and NONE or null falls back to the setting. Example: a note stored in SERVINGS keeps
            // its value in the fourth slot even if the setting is now GRAMS.
            if (isEditMode && currentNotesEntity != null && currentNotesEntity.hasFood()) {
                var unit = currentNotesEntity.foodsCarbUnit
                if (unit != null && unit == CarbUnit.NONE) unit = null
                unit = unit ?: settingsManager.carbUnit
                if (unit == CarbUnit.SERVINGS) {
                    noteElements.add(
                        NotesManager.saveNoteElement(
                            NoteType.FOOD.ordinal,
                            foodTypeSelected.ordinal,
                            0.0,
                            foodServingSize
                        )
                    )
                } else {
                    noteElements.add(
                        NotesManager.saveNoteElement(
                            NoteType.FOOD.ordinal,
                            foodTypeSelected.ordinal,
                            foodServingSize,
                            0.0
                        )
                    )
                }
                carbsAdded = true
            }
            // New notes, and edited notes that had no food, follow the current setting. Every unit
            // other than SERVINGS puts the value in the third slot.
            if (!carbsAdded) {
                if (settingsManager.carbUnit == CarbUnit.GRAMS) {
                    noteElements.add(
                        NotesManager.saveNoteElement(
                            NoteType.FOOD.ordinal, 
                            foodTypeSelected.ordinal, 
                            foodServingSize, 
                            0.0
                        )
                    )
                } else if (settingsManager.carbUnit == CarbUnit.SERVINGS) {
                    noteElements.add(
                        NotesManager.saveNoteElement(
                            NoteType.FOOD.ordinal, 
                            foodTypeSelected.ordinal, 
                            0.0, 
                            foodServingSize
                        )
                    )
                } else {
                    noteElements.add(
                        NotesManager.saveNoteElement(
                            NoteType.FOOD.ordinal, 
                            foodTypeSelected.ordinal, 
                            foodServingSize, 
                            0.0
                        )
                    )
                }
            }
        }

        // Fast Insulin Note
        if (isFastInsulinChecked) {
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Notes.NoteTypeFastInsulin.key)
            // Insulin elements use subtype 0 and put the dose in the third slot.
            noteElements.add(
                NotesManager.saveNoteElement(
                    NoteType.FAST_INSULIN.ordinal, 
                    0, 
                    fastInsulinValue, 
                    0.0
                )
            )
        }

        // Slow Insulin Note
        if (isSlowInsulinChecked) {
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Notes.NoteTypeSlowInsulin.key)
            noteElements.add(
                NotesManager.saveNoteElement(
                    NoteType.SLOW_INSULIN.ordinal, 
                    0, 
                    slowInsulinValue, 
                    0.0
                )
            )
        }

        // Exercise Note
        if (isExerciseChecked) {
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Notes.NoteTypeExercise.key)
            // The exercise intensity ordinal is the subtype and the duration goes in the third
            // slot.
            noteElements.add(
                NotesManager.saveNoteElement(
                    NoteType.EXERCISE.ordinal, 
                    exerciseIntensity.ordinal, 
                    exerciseTimeValue, 
                    0.0
                )
            )
        }

        return noteElements
    }

    /**
     * Returns the stored note, or null on any exception. In edit mode the old note is deleted, a
     * replacement carrying its reading, timestamps and zone is saved, and the passed dateTime is
     * ignored.
     */
    private fun createNoteEntity(
        currentNotesEntity: NotesEntity?,
        currentGlucose: GlucoseReadingEntity?,
        isEditMode: Boolean,
        dateTime: DateTime,
        noteElements: RealmList<NoteElementEntity>,
        noteComment: String,
        mSourcePage: String
    ): NotesEntity? {
        return try {
            val newNote = NotesEntity()
            newNote.isDeleted = false
            newNote.noteElements = noteElements
            
            if (noteComment.isNotBlank()) {
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Notes.NoteTypeComment.key)
                newNote.comment = noteComment
            } else {
                // A blank comment is stored as an empty string and logs no analytics event.
                newNote.comment = ""
            }

            if (isEditMode) {
                // In edit mode with no current note, neither branch sets the timestamps or the
                // zone.
                if (currentNotesEntity != null) {
                    if (currentNotesEntity.glucoseReading != null) {
                        newNote.glucoseReading = currentNotesEntity.glucoseReading
                    }
                    newNote.timestampUTC = currentNotesEntity.timestampLocal
                    newNote.timestampLocal = currentNotesEntity.timestampLocal
                    newNote.timeZone = currentNotesEntity.timeZone
                    NotesManager.deleteNote(currentNotesEntity)
                    
                    // Notify LibreView about the replaced note
                    EventBus.getInstance().sendEvent(
                        LVDataUploadEvent(currentNotesEntity.id, RealmDatabaseConfig.StorageKey.NOTE)
                    )
                }
            } else {
                // A glucose reading is attached only to new notes that come from the page named
                // HomeFragment.
                if (currentGlucose != null && mSourcePage == "HomeFragment") {
                    newNote.glucoseReading = currentGlucose
                }
                newNote.timestampUTC = dateTime.millis
                newNote.timestampLocal = dateTime.millis
                newNote.timeZone = dateTime.zone.id
            }

            // The id of the stored note returned here is what the following upload event carries.
            val updatedNote = NotesManager.saveNote(newNote)

            // Notify LibreView that a note was saved (new or edited)
            EventBus.getInstance().sendEvent(
                LVDataUploadEvent(updatedNote.id, RealmDatabaseConfig.StorageKey.NOTE)
            )
            updatedNote
        } catch (exception: RealmPrimaryKeyConstraintException) {
            // On a key clash the note id sequence is moved past the newest note, so the next save
            // can succeed. This save is not retried, and with no notes at all the sequence is left
            // unchanged.
            val latestNote = NotesManager.getLatestNote()
            if (latestNote != null) {
                SequenceManager.setNextNoteId(latestNote.id + 1)
            }
            null
        } catch (e: Exception) {
            // Any other failure is printed and turned into a null result.
            e.printStackTrace()
            null
        }
    }

    /**
     * Marks the given note as deleted asynchronously, clears the cache and emits
     * [LogbookUiEvent.NoteDeleted].
     */
    fun deleteNoteEntity(notesEntity: NotesEntity?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                notesEntity?.isDeleted = true
                NotesManager.deleteNote(notesEntity!!)
                // After the cache is cleared, the next createLogbook reloads from the database,
                // which is where the deletion shows up.
                clearCache()
                _logbookUiLiveEvent.postValue(LogbookUiEvent.NoteDeleted)
            }
        }
    }

    /**
     * Publishes the notes for one day on showActualNotesEvent. With no usable cache it queries the
     * database. Otherwise it publishes the whole cached logbook without filtering by date.
     */
    fun getActualNotes(date: Date) {
        val logbookObj = logbook
        if (logbookObj == null || logbookObj.dates?.isEmpty()!!) {
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    val list = LogbookList()
                    val startCalender = Calendar.getInstance()
                    startCalender.time = date
                    // Adds one calendar day in the default zone, so startDate is the following
                    // midnight, despite its name.
                    startCalender.add(Calendar.DATE, 1)
                    val startDate = startCalender.time
                    
                    // Example for the 10th: the start becomes the 9th 12:00 UTC and the end
                    // becomes the 11th 12:00 UTC, so notes from every zone's version of that day
                    // are included.
                    val startDateTime = DateTime(date).withZoneRetainFields(DateTimeZone.forOffsetHours(12)).toDate()
                    val endDateTime = DateTime(startDate).withZoneRetainFields(DateTimeZone.forOffsetHours(-12)).toDate()
                    
                    // The result goes only into a local list and is not stored in the logbook
                    // cache.
                    val notesNoneGMTAdjusted = NotesManager.getNotesWithReadingsInRange(startDateTime, endDateTime)
                    notesNoneGMTAdjusted.forEach {
                        list.add(LogbookEntry(it))
                    }

                    // postValue is used because this runs on an IO thread. The cached branch uses
                    // setValue.
                    _showActualNotesEvent.postValue(LogbookViewState.ActualNotesState(list))
                }
            }
        } else {
            _showActualNotesEvent.value = LogbookViewState.ActualNotesState(logbook)
        }
    }

    /**
     * Publishes the logbook dates from timeStamp minus 89 days through timeStamp, both ends
     * inclusive, which is 90 calendar days. fromDate is also sent as the picker's minimum date.
     */
    fun getCalendarPickerDates(timeStamp: DateTime?) {
        val fromDate = timeStamp?.minusDays(89)?.toLocalDate()
        val toDate = timeStamp?.toLocalDate()
        val filteredEntryDates = arrayListOf<LocalDate>()
        // Cache hit: filters synchronously and publishes with setValue.
        if (logbook != null && !logbook?.dates?.isEmpty()!!) {
            logbook?.dates!!.forEach {
                if (!it.isBefore(fromDate) && !it.isAfter(toDate))
                    filteredEntryDates.add(it)
            }
            _logbookUiLiveEvent.value = LogbookUiEvent.CalendarDatesLoaded(filteredEntryDates, fromDate)
        } else {
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    if (allNotesList == null) {
                        allNotesList = NotesManager.getNotesWithReadings().sortedBy { it.entryDateTime }
                    }

                    val currentAllNotes = allNotesList
                    // Entries are added only to a logbook that already exists. A null logbook is
                    // not created here, so the event then carries an empty date list.
                    if (currentAllNotes != null && logbook != null) {
                        currentAllNotes.forEach {
                            logbook?.add(LogbookEntry(it))
                        }
                    }
                    
                    if (logbook != null) {
                        if (logbook?.dates?.size!! > 0) {
                            logbook?.dates!!.forEach {
                                if (!it.isBefore(fromDate) && !it.isAfter(toDate))
                                    filteredEntryDates.add(it)
                            }
                        }
                    }
                    
                    // The holder is updated after posting, as in createLogbook.
                    _logbookUiLiveEvent.postValue(LogbookUiEvent.CalendarDatesLoaded(filteredEntryDates, fromDate))
                    persistLogbook()
                }
            }
        }
    }

    /**
     * Kept apart from LogbookUiEvent so the day view has its own LiveData stream that holds the
     * latest value.
     */
    sealed class LogbookViewState {
        class ActualNotesState(val logbook: LogbookList?) : LogbookViewState()
    }

    /**
     * Each subclass is one result type posted on logbookUiLiveEvent. NoteSaved may carry null when
     * saving failed.
     */
    sealed class LogbookUiEvent {
        class LogbookReady(val logbook: LogbookList) : LogbookUiEvent()
        class NoteSaved(val notesEntity: NotesEntity?) : LogbookUiEvent()
        object NoteDeleted : LogbookUiEvent()
        /**
         * minDate is the lower bound of the picker range, and it is null when no timestamp was
         * given.
         */
        class CalendarDatesLoaded(val filteredEntryDates: ArrayList<LocalDate>, val minDate: LocalDate?) : LogbookUiEvent()
        class EntriesLoaded(val logBookEntries: List<LogbookEntry<TimeAware>>) : LogbookUiEvent()
        class NavigateToAddNote(val bundle: Bundle) : LogbookUiEvent()
    }
}
