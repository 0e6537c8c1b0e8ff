/*
 * One record waiting for upload: the record number of the stored item and its storage key name.
 * Records are uploaded in id order. While Do Not Disturb is on, the upload limit holds back every
 * record queued after the limit id.
 */
package com.renlalio.trident.app.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UploadQueueRecordEntity(
    @PrimaryKey
    var id: Int = 0,
    var recordNumber: Long = 0,
    /** Name of the RealmDatabaseConfig.StorageKey the record belongs to. */
    var recordType: String = ""
) : RealmObject() {

    /** True when the record was queued after the given limit id and so waits for a later upload. */
    fun isBlocked(limitRecordId: Int): Boolean = id > limitRecordId

    companion object {
        /** Highest id that may be uploaded; Int.MAX_VALUE when nothing is held back. Kept in memory only. */
        @Volatile
        private var limitRecordId: Int = Int.MAX_VALUE

        fun uploadQueueLimitRecordId(): Int = limitRecordId

        fun setUploadQueueLimitRecordId(recordId: Int) {
            limitRecordId = recordId
        }
    }
}
