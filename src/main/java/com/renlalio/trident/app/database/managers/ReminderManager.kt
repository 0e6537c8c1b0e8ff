/*
 * Stores, finds and deletes reminder records in the default Realm, and hands callers detached
 * copies so results stay usable after each realm closes. Create and update persist through
 * insertOrUpdate, taking new ids from SequenceManager when needed. Delete and update run their
 * Realm work in a coroutine on the IO dispatcher, then block the calling thread until it joins, so
 * each returns a plain Boolean synchronously. Lookups return reminders in ascending id order,
 * either by sorting the query or by ReminderIdComparator.
 */
package com.renlalio.trident.app.database.managers

import android.util.Log
import com.renlalio.trident.app.database.DataRetentionSettings
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.hasAnnotation
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import reminders.ReminderType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.Date

object ReminderManager : BaseDatabaseManager() {

    private val TAG = javaClass.name
    /**
     * Repeat indexes: 0 to 6 map Sunday through Saturday, and 7 is the repeat-enabled slot.
     */
    const val kReminderRepeatIndexForSunday = 0
    const val kReminderRepeatIndexForMonday = 1
    const val kReminderRepeatIndexForTuesday = 2
    const val kReminderRepeatIndexForWednesday = 3
    const val kReminderRepeatIndexForThursday = 4
    const val kReminderRepeatIndexForFriday = 5
    const val kReminderRepeatIndexForSaturday = 6
    const val kReminderRepeatIndexForRepeatEnabled = 7

    /**
     * Orders reminders by ascending id, so ids 3, 1, 2 sort to 1, 2, 3; findAll relies on it
     * because its query has no sort.
     */
    class ReminderIdComparator : Comparator<ReminderEntity> {
        // Comparator interface requires defining compare method.
        override fun compare(a: ReminderEntity, b: ReminderEntity): Int {
            return compareValues(a.id, b.id)
        }
    }

    /**
     * Each call takes a new id from SequenceManager, so two calls with identical fields store two
     * separate reminders.
     */
    fun create(
        type: Int,
        enabled: Boolean,
        hour: Int,
        minute: Int,
        description: String,
        days: Int,
        sound: Int,
        createdTime: Date,
        alarmFiringTime: Date,
        timeZone: String
    ): ReminderEntity {
        return try {
            val reminder = ReminderEntity(
                SequenceManager.nextReminderId.toLong(),
                type,
                enabled,
                hour,
                minute,
                description,
                days,
                sound,
                createdTime,
                alarmFiringTime,
                timeZone
            )
            reminder.insertOrUpdate()

            Log.d(TAG, "Reminder realm Save $reminder")
            reminder
        } catch (e: Exception) {
            throw e
        }
    }

    fun delete(reminder: ReminderEntity): Boolean {
        // Set by the worker coroutine and read only after join, so the return value reflects the
        // finished work.
        var isDeleted = false
        var job = GlobalScope.launch(Dispatchers.IO) {
            isDeleted = withContext(Dispatchers.IO) {
                reminder.hasAnnotation()
                var deleted = false
                // runSafely's Boolean result is combined below with deleted, so a missing id
                // yields false even when no error occurs.
                val result = runSafely {
                    val realm = getDefaultRealm()
                    realm.executeTransaction {
                        val eQuery = it.where(ReminderEntity::class.java)
                        // Matches on the reminder id; deleteAllFromRealm then removes every
                        // matching row inside the same transaction.
                        eQuery.equalTo("id", reminder.id)

                        val query = eQuery
                            .sort(DataRetentionSettings.getRetentionCutoff())
                            .findAll()
                        val queryCount = query.size
                        Log.d(TAG,"QueryCount is:: $queryCount")
                        if (query.isNotEmpty()) {
                            deleted = query.deleteAllFromRealm()
                        } else if (ReminderEntity::class.java.name == GlucoseReadingEntity::class.java.name){
                            DataRetentionSettings.setEnabled(false)
                        }

                        if (ReminderEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            getDefaultRealm().use { realm ->
                                val count = realm.where(GlucoseReadingEntity::class.java).count()
                                Log.d(TAG,"AfterDelete Glucose Count is: $count")
                            }
                        }
                    }
                    // The realm opened for this transaction is closed once executeTransaction has
                    // returned.
                    realm.close()
                }
                result && deleted
            }
        }
        // Blocks until the IO work completes, which makes delete synchronous for its caller.
        runBlocking { job.join() } // wait for worker thread to finish
        return isDeleted
    }


    /**
     * Returns a detached copy of the first row with this id, or null when none matches.
     */
    fun findById(id: Int): ReminderEntity? {
        return getDefaultRealm()
            .use {
                val query = it.where(ReminderEntity::class.java)
                query.equalTo("id", id)
                query.findFirst()?.let { realm -> it.copyFromRealm(realm) }
            }
    }

    fun findByType(type: ReminderType): List<ReminderEntity> {
        return getDefaultRealm()
            .use {
                val query = it.where(ReminderEntity::class.java)
                // Filters on the type's raw value and orders by id, ascending.
                query.equalTo("reminderType", type.value).sort("id")
                it.copyFromRealm(query.findAll())
            }
    }

    fun findAll(): List<ReminderEntity> {
        val reminders: List<ReminderEntity> = getDefaultRealm()
            .use { it.copyFromRealm(it.where(ReminderEntity::class.java).findAll()) }
        // Sorting happens in memory on the detached copies.
        return reminders.sortedWith(ReminderIdComparator())
    }

    /**
     * A known id overwrites its row; an unknown id is replaced on the caller's object with a fresh
     * sequence id before insert, so the record is stored under that new id.
     */
    fun update(reminder: ReminderEntity): Boolean {
        var isUpdated = false
        var job = GlobalScope.launch(Dispatchers.IO) {
            isUpdated = withContext(Dispatchers.IO) {
                val result = runSafely {
                    val foundReminder: ReminderEntity? =
                        getDefaultRealm().use { realm ->
                            val query = realm.where(ReminderEntity::class.java)
                            query.equalTo("id", reminder.id)
                            query.findFirst()?.let { realm.copyFromRealm(it) }
                        }

                    if (foundReminder != null) {
                        reminder.insertOrUpdate()
                    } else {
                        reminder.id = SequenceManager.nextReminderId.toLong()
                        reminder.insertOrUpdate()
                    }
                }
                result
            }
        }
        runBlocking { job.join() } // wait for worker thread to finish
        // Holds runSafely's result, read only after the job has joined.
        return isUpdated
    }

}
