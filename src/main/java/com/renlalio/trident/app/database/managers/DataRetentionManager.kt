/*
 * Deletes rows from the default Realm in three ways: by age against a day count read from
 * AppConfig, by wiping every table, or as a follow-up to a synced RecordBatch. purgeSyncedRecords
 * checks which record categories in the batch are non-empty and calls purgeOlderRecords once for
 * each matching category. Each call reads the retention setting again, turns it into a cutoff date
 * and deletes that category's rows older than the cutoff. Every deletion runs in its own
 * transaction on a separately obtained Realm instance, which is closed afterwards. purgeAllTables
 * ignores dates and clears each table in turn, deleting glucose readings last and asynchronously.
 */
package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.DataRetentionSettings
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.withTransaction
import com.renlalio.trident.app.entities.AlarmDetailEntity
import com.renlalio.trident.app.entities.AppEventEntity
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NoteElementEntity
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.entities.SensorEventEntity
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.entities.UploadQueueRecordEntity
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import io.realm.Realm
import responses.RecordBatch
import java.util.Calendar
import java.util.Date

object DataRetentionManager {

    private val TAG = this.javaClass.name

    /**
     * Selects the table purgeOlderRecords clears. SensorEvent, NoteElementEntityEvent and
     * GlucoseReadingEntityEvent are handled differently: the first two have no branch in the when,
     * so they reach the else and delete nothing. Note elements are removed only through
     * NotesEntityEvent.
     */
    enum class EntityEvent {
        AppEntityEvent,
        GlucoseReadingEntityEvent,
        NoteElementEntityEvent,
        NotesEntityEvent,
        SensorEvent,
        SensorEntityEvent,
        AlarmDetailsEntityEvent,
        ErrorEntityEvent
    }


    /**
     * Subtracts whole calendar days from the current local time and keeps the time of day, and
     * Calendar rolls across month and year ends. For example, 5 days before Jan 3 at 10:00 is Dec
     * 29 of the previous year at 10:00. A daysAgo of 0 gives now, and a negative value gives a
     * future date.
     */
    private fun getDateDaysAgo(daysAgo: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo)
        return calendar.time
    }

    /**
     * The retention setting is read as text and parsed with toInt. If its text is not a whole
     * number, NumberFormatException is thrown before anything is deleted. Each call reads the
     * setting again, so calls made one after another may use slightly different cutoffs.
     */
    fun purgeOlderRecords(entity: EntityEvent) {
        var daysAgoPolicy = AppConfig
            .retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.DataRetention.toString())
            .toString()
            .toInt()

        // With a policy of 30, the cutoff is this moment 30 days ago. The query uses lessThan, so
        // a row stamped exactly at the cutoff is kept.
        val daysAgo = getDateDaysAgo(daysAgoPolicy)

        when (entity) {

            // The row counts are taken on short-lived instances that use closes automatically. The
            // transaction runs on its own instance, and executeTransaction runs the block
            // synchronously, committing at the end or cancelling and rethrowing if the block
            // throws.
            EntityEvent.AppEntityEvent -> {
                val startAppCount =
                    getDefaultRealm().use { realm -> realm.where(AppEventEntity::class.java).count() }
                var isDeleted = false
                val transactionRealm = getDefaultRealm()
                transactionRealm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        val query = realm.where(AppEventEntity::class.java)
                        query.lessThan("timestampUTC", daysAgo)
                        // findAll returns every row before the cutoff, sorted by
                        // DataRetentionSettings.sortOrder(). deleteAllFromRealm removes them all
                        // and reports whether anything was deleted.
                        val queryCount = query.sort(DataRetentionSettings.sortOrder()).findAll()

                        if (queryCount.isNotEmpty()) {
                            isDeleted = queryCount.deleteAllFromRealm()
                        } else if (AppEventEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            DataRetentionSettings.reset(increase = false)
                        }
                        if (AppEventEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            val deleteGlucoseCount =
                                getDefaultRealm().use { realm -> realm.where(GlucoseReadingEntity::class.java).count() }
                        }
                    }
                })
                transactionRealm.close()
                val endAppCount =
                    getDefaultRealm().use { realm -> realm.where(AppEventEntity::class.java).count() }
            }

            // Here the else-if compares the class name with itself, so it holds whenever no
            // glucose row is older than the cutoff. DataRetentionSettings.reset(increase = false)
            // therefore runs exactly when this purge finds nothing to delete.
            EntityEvent.GlucoseReadingEntityEvent -> {
                val startGlucoseCount =
                    getDefaultRealm().use { realm -> realm.where(GlucoseReadingEntity::class.java).count() }
                var isDeleted = false
                val transactionRealm = getDefaultRealm()
                transactionRealm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        val query = realm.where(GlucoseReadingEntity::class.java)
                        query.lessThan("timestampUTC", daysAgo)
                        val queryCount = query.sort(DataRetentionSettings.sortOrder()).findAll()

                        if (queryCount.isNotEmpty()) {
                            isDeleted = queryCount.deleteAllFromRealm()
                        } else if (GlucoseReadingEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            DataRetentionSettings.reset(increase = false)
                        }
                        // This condition is always true for this branch, so a glucose count is
                        // taken on a second, separately opened instance while the transaction is
                        // still open.
                        if (GlucoseReadingEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            val deleteGlucoseCount =
                                getDefaultRealm().use { realm -> realm.where(GlucoseReadingEntity::class.java).count() }
                        }
                    }
                })
                transactionRealm.close()
            }

            // This branch compares timestampUTC against daysAgo.time, the cutoff in epoch
            // milliseconds, rather than against the Date used in the other branches.
            EntityEvent.NotesEntityEvent -> {
                val startNotesCount =
                    getDefaultRealm().use { realm -> realm.where(NotesEntity::class.java).count() }
                val startNoteElemCount =
                    getDefaultRealm().use { realm -> realm.where(NoteElementEntity::class.java).count() }
                // copyFromRealm makes unmanaged copies, including their noteElements lists. This
                // lets the snapshot be read after use closes the instance. The snapshot is taken
                // before any deletion, so it still lists the elements of the notes that are about
                // to be removed.
                var querySnapshot = getDefaultRealm().use { realm ->
                    val query = realm.where(NotesEntity::class.java)
                    query.lessThan("timestampUTC", daysAgo.time)
                    realm.copyFromRealm(query.findAll())
                }
                // Each note element is deleted in its own transaction and Realm instance. For
                // example, 3 old notes with 4 elements each give 12 separate transactions.
                for (elem in querySnapshot) {
                    elem.noteElements.forEach { noteElement ->
                        var isDeleted = false
                        val transactionRealm = getDefaultRealm()
                        transactionRealm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                val query = realm.where(NoteElementEntity::class.java)
                                // The lookup is by id. If no row has that id, for example because
                                // two notes shared an element or the element was already deleted,
                                // the result is empty and nothing is deleted.
                                query.equalTo("id", noteElement.id)
                                val queryCount =
                                    query.sort(DataRetentionSettings.sortOrder()).findAll()

                                if (queryCount.isNotEmpty()) {
                                    isDeleted = queryCount.deleteAllFromRealm()
                                } else if (NoteElementEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                                    DataRetentionSettings.reset(increase = false)
                                }
                                if (NoteElementEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                                    val deleteGlucoseCount =
                                        getDefaultRealm().use { realm -> realm.where(GlucoseReadingEntity::class.java).count() }
                                }
                            }
                        })
                        transactionRealm.close()
                    }
                }

                val endNotesElemCount =
                    getDefaultRealm().use { realm -> realm.where(NoteElementEntity::class.java).count() }

                // The notes themselves are deleted only after all their elements are gone. Because
                // this is a fresh query with the same cutoff, it can match notes that were not in
                // the snapshot.
                var isDeleted = false
                val transactionRealm = getDefaultRealm()
                transactionRealm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        val query = realm.where(NotesEntity::class.java)
                        query.lessThan("timestampUTC", daysAgo.time)
                        val queryCount = query.sort(DataRetentionSettings.sortOrder()).findAll()

                        if (queryCount.isNotEmpty()) {
                            isDeleted = queryCount.deleteAllFromRealm()
                        } else if (NotesEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            DataRetentionSettings.reset(increase = false)
                        }
                        if (NotesEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            val deleteGlucoseCount =
                                getDefaultRealm().use { realm -> realm.where(GlucoseReadingEntity::class.java).count() }
                        }
                    }
                })
                transactionRealm.close()
                val endNotesCount =
                    getDefaultRealm().use { realm -> realm.where(NotesEntity::class.java).count() }
            }

            // Despite the constant's name, this branch clears SensorEventEntity rows. SensorEntity
            // rows are removed only by purgeAllTables.
            EntityEvent.SensorEntityEvent -> {
                val startSensorEventCount =
                    getDefaultRealm().use { realm -> realm.where(SensorEventEntity::class.java).count() }
                var isDeleted = false
                val transactionRealm = getDefaultRealm()
                transactionRealm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        val query = realm.where(SensorEventEntity::class.java)
                        query.lessThan("timestampUTC", daysAgo)
                        val queryCount = query.sort(DataRetentionSettings.sortOrder()).findAll()

                        if (queryCount.isNotEmpty()) {
                            isDeleted = queryCount.deleteAllFromRealm()
                        } else if (SensorEventEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            DataRetentionSettings.reset(increase = false)
                        }
                        if (SensorEventEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            val deleteGlucoseCount =
                                getDefaultRealm().use { realm -> realm.where(GlucoseReadingEntity::class.java).count() }
                        }
                    }
                })
                transactionRealm.close()
                val endSensorEventCount =
                    getDefaultRealm().use { realm -> realm.where(SensorEventEntity::class.java).count() }
            }

            // Alarm details older than the cutoff are cleared in the same way as app events, in
            // one transaction.
            EntityEvent.AlarmDetailsEntityEvent -> {
                val startALarmDetailsCount =
                    getDefaultRealm().use { realm -> realm.where(AlarmDetailEntity::class.java).count() }
                var isDeleted = false
                val transactionRealm = getDefaultRealm()
                transactionRealm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        val query = realm.where(AlarmDetailEntity::class.java)
                        query.lessThan("timestampUTC", daysAgo)
                        val queryCount = query.sort(DataRetentionSettings.sortOrder()).findAll()

                        if (queryCount.isNotEmpty()) {
                            isDeleted = queryCount.deleteAllFromRealm()
                        } else if (AlarmDetailEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            DataRetentionSettings.reset(increase = false)
                        }
                        if (AlarmDetailEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            val deleteGlucoseCount =
                                getDefaultRealm().use { realm -> realm.where(GlucoseReadingEntity::class.java).count() }
                        }
                    }
                })
                transactionRealm.close()
                val endALarmDetailsCount =
                    getDefaultRealm().use { realm -> realm.where(AlarmDetailEntity::class.java).count() }
            }

            // This branch runs the same query on AppEventEntity as AppEntityEvent does. When both
            // run one after the other, the second call usually finds no rows left to delete.
            EntityEvent.ErrorEntityEvent -> {
                val startErrorCount =
                    getDefaultRealm().use { realm -> realm.where(AppEventEntity::class.java).count() }
                var isDeleted = false
                val transactionRealm = getDefaultRealm()
                transactionRealm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        val query = realm.where(AppEventEntity::class.java)
                        query.lessThan("timestampUTC", daysAgo)
                        val queryCount = query.sort(DataRetentionSettings.sortOrder()).findAll()

                        if (queryCount.isNotEmpty()) {
                            isDeleted = queryCount.deleteAllFromRealm()
                        } else if (AppEventEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            DataRetentionSettings.reset(increase = false)
                        }
                        if (AppEventEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                            val deleteGlucoseCount =
                                getDefaultRealm().use { realm -> realm.where(GlucoseReadingEntity::class.java).count() }
                        }
                    }
                })
                transactionRealm.close()
                val endErrorCount =
                    getDefaultRealm().use { realm -> realm.where(AppEventEntity::class.java).count() }
            }

            else -> {}
        }
    }

    /**
     * Each table is cleared in its own transaction, so if one step throws, the tables cleared
     * before it stay cleared. keepSettings only decides whether AppEventEntity rows are deleted;
     * every other table listed here is always emptied.
     */
    fun purgeAllTables(keepSettings: Boolean = false) {
        if (!keepSettings) {
            var isConfigDeleted = false
            val configRealm = getDefaultRealm()
            configRealm.withTransaction {
                isConfigDeleted = it.where(AppEventEntity::class.java).findAll().deleteAllFromRealm()
            }
            configRealm.close()
        }

        // Notes are deleted before their elements in this method, but both tables are cleared
        // completely, so the order does not leave any elements behind.
        var isNoteDeleted = false
        val noteRealm = getDefaultRealm()
        noteRealm.withTransaction {
            isNoteDeleted = it.where(NotesEntity::class.java).findAll().deleteAllFromRealm()
        }
        noteRealm.close()

        var isNoteElemDeleted = false
        val noteElemRealm = getDefaultRealm()
        noteElemRealm.withTransaction {
            isNoteElemDeleted = it.where(NoteElementEntity::class.java).findAll().deleteAllFromRealm()
        }
        noteElemRealm.close()

        // This is the only place in the file that clears SensorEntity, UploadQueueRecordEntity and
        // ReminderEntity rows.
        var isSEntityDeleted = false
        val sEntityRealm = getDefaultRealm()
        sEntityRealm.withTransaction {
            isSEntityDeleted = it.where(SensorEntity::class.java).findAll().deleteAllFromRealm()
        }
        sEntityRealm.close()

        var isSEventDeleted = false
        val sEventRealm = getDefaultRealm()
        sEventRealm.withTransaction {
            isSEventDeleted = it.where(SensorEventEntity::class.java).findAll().deleteAllFromRealm()
        }
        sEventRealm.close()

        var isUploadRecDeleted = false
        val uploadRecRealm = getDefaultRealm()
        uploadRecRealm.withTransaction {
            isUploadRecDeleted = it.where(UploadQueueRecordEntity::class.java).findAll().deleteAllFromRealm()
        }
        uploadRecRealm.close()

        var isRemiDeleted = false
        val remiRealm = getDefaultRealm()
        remiRealm.withTransaction {
            isRemiDeleted = it.where(ReminderEntity::class.java).findAll().deleteAllFromRealm()
        }
        remiRealm.close()

        var isAlarmDetailDeleted = false
        val alarmDetailRealm = getDefaultRealm()
        alarmDetailRealm.withTransaction {
            isAlarmDetailDeleted = it.where(AlarmDetailEntity::class.java).findAll().deleteAllFromRealm()
        }
        alarmDetailRealm.close()

        var isGlucoseDeleted = false
        // Glucose rows are deleted asynchronously, so this method returns before they are gone.
        // Realm only allows async transactions on a thread with a Looper. The transaction has its own
        // instance, so this thread's is closed once the transaction is handed over.
        getDefaultRealm().use { realm ->
            realm.executeTransactionAsync {
                // This block runs on Realm's background thread with that thread's own instance,
                // passed as it. The flag is therefore set some time after purgeAllTables has
                // returned.
                isGlucoseDeleted = it.where(GlucoseReadingEntity::class.java).findAll().deleteAllFromRealm()
            }
        }
    }

    // Purging Synced Data
    fun purgeSyncedRecords(records: RecordBatch) {

        // Sorting by timestampUTC does not change the emptiness checks below; the sorted lists are
        // only tested with isNotEmpty.
        val glucoseReadings =
            records.getGlucoseReadings().sortedBy { it.timestampUTC }
        val historicGlucose =
            records.getHistoricGlucose().sortedBy { it.timestampUTC }
        val sensorReadings =
            records.getSensorReadings().sortedBy { it.timestampUTC }
        val notes =
            records.getNotes().sortedBy { it.timestampUTC }
        val appEvents =
            records.getAppEvents().sortedBy { it.timestampUTC }
        val appEventRecords =
            records.getAppEventRecords().sortedBy { it.timestampUTC }
        val sensorEvents =
            records.getSensorEvents().sortedBy { it.timestampUTC }
        val alarmDetails =
            records.getAlarmDetails().sortedBy { it.timestampUTC }
        val errorEvents =
            records.getErrorEvents().sortedBy { it.timestampUTC }


        // Current readings, historic readings and sensor readings all lead to the same glucose
        // purge, which runs once even if all three lists are non-empty.
        if (glucoseReadings.isNotEmpty() || historicGlucose.isNotEmpty() || sensorReadings.isNotEmpty()) {
            purgeOlderRecords(EntityEvent.GlucoseReadingEntityEvent)
        }

        // A non-empty notes list purges old notes together with their note elements, as described
        // in the notes branch.
        if (notes.isNotEmpty()) {
            purgeOlderRecords(EntityEvent.NotesEntityEvent)
        }

        // Either kind of app-event record triggers the same AppEventEntity purge.
        if (appEvents.isNotEmpty() || appEventRecords.isNotEmpty()) {
            purgeOlderRecords(EntityEvent.AppEntityEvent)
        }

        // Sensor events map to SensorEntityEvent, which clears SensorEventEntity rows older than
        // the cutoff.
        if (sensorEvents.isNotEmpty()) {
            purgeOlderRecords(EntityEvent.SensorEntityEvent)
        }

        // A non-empty alarm-details list purges AlarmDetailEntity rows older than the cutoff.
        if (alarmDetails.isNotEmpty()) {
            purgeOlderRecords(EntityEvent.AlarmDetailsEntityEvent)
        }

        // Error events purge the AppEventEntity table as well. If app events were also present,
        // this second pass runs after the first has already deleted the old rows.
        if (errorEvents.isNotEmpty()) {
            purgeOlderRecords(EntityEvent.ErrorEntityEvent)
        }

    }
}
