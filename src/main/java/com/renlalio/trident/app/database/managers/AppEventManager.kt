/*
 * Writes and reads application event records in the default Realm. addBlocking takes the next
 * event id and stores the record on the IO dispatcher, blocking the caller until both are done.
 * Reads return detached copies, which are then filtered or sorted in memory. Log entries are
 * ordered newest first by LogEntryComparator.
 */
package com.renlalio.trident.app.database.managers

import app.glucose.EventLogEntry
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.entities.AppEventEntity
import io.realm.Sort
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.Date

object AppEventManager : BaseDatabaseManager() {

    fun addBlocking(
        eventType: Int,
        timestampUTC: Date,
        timeZone: String,
        eventMsg: String,
        lifeCount: String,
        isDisplayEvent: Boolean,
        errorId: Int
    ): AppEventEntity {
        // The id of 0 is replaced inside the job, so the id is assigned and stored in the same
        // step.
        var appEventEntity = AppEventEntity(0, eventType,
            errorId, timestampUTC, timeZone, eventMsg, lifeCount, isDisplayEvent)

        // Assigns the id and stores the event on the IO dispatcher, blocking until done.
        val job = GlobalScope.launch(Dispatchers.IO) {
            appEventEntity = withContext(Dispatchers.IO) {
                appEventEntity.id = SequenceManager.nextAppEventId
                insertOrUpdate(appEventEntity)
                appEventEntity
            }
        }

        runBlocking {
            job.join()
        }

        // Because the job was joined, the returned entity carries the id taken from
        // SequenceManager.
        return appEventEntity
    }

    fun getAllEvents(): List<AppEventEntity> {
        return getDefaultRealm().use { realm ->
            val managed = realm.where<AppEventEntity>().findAll()
            realm.copyFromRealm(managed)
        }
    }

    // Event log entries of all stored events, newest first.
    fun getEventLogEntries(): List<EventLogEntry> {
        // Events whose eventLogEntry is null are left out of the result.
        return getAllEvents().mapNotNull { it.eventLogEntry }.sortedWith(LogEntryComparator())
    }

    class LogEntryComparator : Comparator<EventLogEntry> {
        override fun compare(o1: EventLogEntry, o2: EventLogEntry): Int {
            // Passing o2 before o1 reverses the order, so later dates sort first; compareValues
            // ranks a null date below any date, so those entries come last.
            return compareValues(o2.date, o1.date)
        }
    }


    fun getEventsByErrorCodeSince(errorCode: Int, fromDate: Date): List<AppEventEntity> {
        return getDefaultRealm().use { realm ->
            val query = realm.where<AppEventEntity>()
            query.equalTo("eventErrorCode", errorCode)
            // The bound is inclusive, so an event stamped exactly at fromDate is returned.
            query.greaterThanOrEqualTo("timestampUTC", fromDate)
            query.sort("timestampUTC", Sort.DESCENDING)

            realm.copyFromRealm(query.findAll())
        }
    }

    fun filterByRecordNumbers(recordNumbers: List<Int>): List<AppEventEntity> {
        // Loads every event and checks each id against the list, so the cost grows with events
        // times record numbers; ids not found are simply absent.
        return getAllEvents().filter { recordNumbers.contains(it.id) }
    }
}
