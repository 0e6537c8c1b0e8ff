/*
 * Keeps a queue of upload records in Realm, each holding a record number and a record type name.
 * createUploadRecord takes its id from SequenceManager, and findFirst and findByType sort by that
 * id ascending, so they return records in the order they were queued. Reads open the default
 * Realm, copy the results out and close it. deleteRecords removes records by id inside a Realm
 * transaction run by DeleteUploadRecordsTransaction.
 */
package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.database.DataRetentionSettings
import com.renlalio.trident.app.database.RealmDatabaseConfig
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.UploadQueueRecordEntity
import io.realm.Realm
import io.realm.Sort
import kotlin.jvm.internal.Ref

object UploadQueueManager: BaseDatabaseManager() {

    fun createUploadRecord(recordNumber: Long, recordType: String): UploadQueueRecordEntity {
        val uploadQueueRecordEntity = UploadQueueRecordEntity(SequenceManager.nextUploadQueueId, recordNumber, recordType)

        insertOrUpdate(uploadQueueRecordEntity)

        return uploadQueueRecordEntity
    }

    fun deleteRecords(records: List<Int>) {
        val isDeleted = Ref.BooleanRef()

        val realm = getDefaultRealm()
        // executeTransaction runs the transaction on this thread and commits it, or cancels it if
        // execute throws.
        realm.executeTransaction(DeleteUploadRecordsTransaction(isDeleted, records))
        realm.close()
    }

    /**
     * Keeps the input order and returns a new list; each record's isBlocked, called with the given
     * blockType, makes the blocking test.
     */
    fun filterNotBlocked(arrayRecords: List<UploadQueueRecordEntity>, blockType: Int): List<UploadQueueRecordEntity> {
        val recordsNotBlocked: MutableList<UploadQueueRecordEntity> = ArrayList()
        for (i in arrayRecords) {
            if (!i.isBlocked(blockType)) {
                recordsNotBlocked.add(i)
            }
        }

        return recordsNotBlocked
    }

    fun getAll(): List<UploadQueueRecordEntity> {
        var uploadQueueRecords : List<UploadQueueRecordEntity>
        getDefaultRealm().use { realm ->
            val query = realm.where(UploadQueueRecordEntity::class.java)
            val results = query.findAll()
            uploadQueueRecords =  realm.copyFromRealm(results)
        }
        return uploadQueueRecords
    }

    fun findFirst(): UploadQueueRecordEntity? {
        var uploadQueueRecord : UploadQueueRecordEntity? = null
        getDefaultRealm().use { realm ->
            val query = realm.where(UploadQueueRecordEntity::class.java)
            // Sorting by ascending id makes the first result the record queued earliest; an empty
            // queue gives null.
            val results = query.findAll().sort("id")
            results.firstOrNull()?.let {
                uploadQueueRecord = realm.copyFromRealm(it)
            }
        }
        return uploadQueueRecord
    }

    fun findByTypeAndNumber(recordNumber: Long, type: RealmDatabaseConfig.StorageKey): UploadQueueRecordEntity? {
        var uploadQueueRecord : UploadQueueRecordEntity? = null
        getDefaultRealm().use { realm ->
            val query = realm.where(UploadQueueRecordEntity::class.java)
            // recordType holds the enum constant's name, so a renamed StorageKey constant no
            // longer matches records queued under the old name.
            query.equalTo("recordType",  type.name)
            query.equalTo("recordNumber", recordNumber)
            // When several records share the type and number, the one with the lowest id is
            // returned.
            query.sort("id").findFirst()?.let {
                uploadQueueRecord = realm.copyFromRealm(it)
            }
        }
        return uploadQueueRecord
    }

    fun findByType(type: RealmDatabaseConfig.StorageKey): List<UploadQueueRecordEntity> {
        var uploadQueueRecords : List<UploadQueueRecordEntity>
        val sort = Sort.ASCENDING
        getDefaultRealm().use { realm ->
            val query = realm.where(UploadQueueRecordEntity::class.java)
            query.equalTo("recordType", type.name)
            val results = query.findAll().sort("id", sort)
            uploadQueueRecords = realm.copyFromRealm(results)
        }
        return uploadQueueRecords
    }

    /**
     * A Realm.Transaction that deletes the upload records whose ids are in records, and reports in
     * isDeleted whether deleteAllFromRealm removed anything.
     */
    class DeleteUploadRecordsTransaction(private val isDeleted: Ref.BooleanRef, private val records: List<Int>) : Realm.Transaction {

        override fun execute(realm: Realm) {
            var e: Long
            val query = realm.where(UploadQueueRecordEntity::class.java)
            query.`in`("id", records.toTypedArray())
            // The query is made distinct on DataRetentionSettings.distinctField, so queryCount
            // counts one result per distinct value of that field.
            val result = query.distinct(DataRetentionSettings.distinctField).findAll()
            val queryCount = result.size

            "QueryCount is:: ".plus(queryCount)
            if (!result.isEmpty()) {
                // Deletion runs in the realm passed to execute, so it commits or rolls back with
                // the surrounding transaction.
                isDeleted.element = result.deleteAllFromRealm()
            } else if ( UploadQueueRecordEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                DataRetentionSettings.setRetentionEnabled(false)
            }

            if (UploadQueueRecordEntity::class.java.name == GlucoseReadingEntity::class.java.name) {
                e = getDefaultRealm().use { realm1 ->
                    realm1.where(GlucoseReadingEntity::class.java).count()
                }
                val eInString = e.toString()
                "AfterDelete Glucose Count is: ".plus(eInString)
            }
        }

    }
}
