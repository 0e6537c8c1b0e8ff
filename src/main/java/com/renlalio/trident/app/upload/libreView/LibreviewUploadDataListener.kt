/*
 * Turns upload events from the event bus into records in the upload queue, and signals that an
 * upload should start when an account is logged in. subscribeToEventbus registers one handler for
 * LVEvent, and only LVDataUploadEvent is acted on. Its number and type go through createRecord,
 * which reuses or creates a queue record. A non-null record plus a logged-in account then sends
 * either a sensor-ended event or an upload-trigger event on the same bus.
 */
package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.database.RealmDatabaseConfig.StorageKey
import com.renlalio.trident.app.database.managers.UploadQueueManager
import com.renlalio.trident.app.entities.UploadQueueRecordEntity
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager2

object LibreviewUploadDataListener {

    private val eventflowManager = EventBus.getInstance()
    private val uploadQRecordManager = UploadQueueManager
    private val RECEIVER_ID_LIBREVIEW_DATA_COLLECTION = "RECEIVER_ID_LIBREVIEW_DATA_COLLECTION"

    /**
     * creates the UploadRecord from given data
     */
    private fun createRecord(recordNumber: Long, recordType: StorageKey): UploadQueueRecordEntity? {
        // Any exception from the queue manager is swallowed and returns null, which the caller
        // treats as no record, so no event is sent.
        try {

            //Delete viewed history Only available one in Queue
            val uploaditem = when(recordType){
                // Any current or viewed reading clears every queued record of its own type and
                // then creates a new one, so repeated readings never pile up.
                StorageKey.CURRENT_READING, StorageKey.VIEWED_READING -> {
                    val existingViewedRecordsIdArray = UploadQueueManager.findByType(recordType)
                        .map { it.id }
                    UploadQueueManager.deleteRecords(existingViewedRecordsIdArray)
                    null
                }
                else -> UploadQueueManager.findByTypeAndNumber(recordNumber, recordType)
            }

            if (uploaditem != null) {
                "Already Record available:  \n ${uploaditem?.id} \n ${uploaditem?.recordNumber} \n ${uploaditem?.recordType}"
                return uploaditem
            }else {
                return uploadQRecordManager.createUploadRecord(recordNumber, recordType.name)
            }



        } catch (exceptioinm: Exception) {
            return null
        }
    }

    fun subscribeToEventbus() {
        eventflowManager.registerEvent(RECEIVER_ID_LIBREVIEW_DATA_COLLECTION,
            LVEvent::class.java,
            false) { data: Any? ->
            when (data) {
                is LVDataUploadEvent -> {
                    val (recordNumber, recordType) = data.recordNumber to data.recordType
                    // createRecord runs before the login check, so the record is queued even with
                    // no one logged in; only the follow-up event waits on login.
                    if (createRecord(recordNumber, recordType) != null && LibreAccountManager2.isLoggedIn()) {
                        if (data.recordType == StorageKey.SENSOR_ENDED) {
                            eventflowManager.sendEvent(LVSensorEndedEvent())
                        } else {
                            eventflowManager.sendEvent(LVTriggerUploadEvent())
                        }
                    }
                }
            }
        }

    }

}
