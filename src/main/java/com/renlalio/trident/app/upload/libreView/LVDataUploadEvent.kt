/*
 * Event that carries a record number and storage type to queue for upload; the Int constructor
 * widens the number to Long.
 */
package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.database.RealmDatabaseConfig.StorageKey

class LVDataUploadEvent(val recordNumber: Long, val recordType: StorageKey) : LVEvent() {
    constructor (recordNumber: Int, recordType: StorageKey)
            : this(recordNumber.toLong(), recordType)
}
