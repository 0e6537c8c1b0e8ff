package com.renlalio.trident.app.upload.UDOWorker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.renlalio.trident.app.database.managers.UploadQueueManager
import com.renlalio.trident.app.entities.UploadQueueRecordEntity
import com.renlalio.trident.app.entities.AlarmDetailEntity
import com.renlalio.trident.app.entities.AppEventEntity
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.entities.SensorEventEntity
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.upload.LibreViewManager
import errors.UploadErrorType
import kotlinx.coroutines.runBlocking
import q0.RecordBatch
import responses.UploadResponse
import retrofit2.HttpException

/**
 * Uploads the queued records that are not held back (see UploadQueueRecordEntity) to the account
 * server and hands the outcome to LibreViewManager.
 */
class UDOWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

    /** The records of one upload as queue entries; no stored rows are carried for purging. */
    private object QueueOnlyBatch : RecordBatch {
        override fun getGlucoseReadings(): List<GlucoseReadingEntity> = emptyList()
        override fun getHistoricGlucose(): List<GlucoseReadingEntity> = emptyList()
        override fun getSensorReadings(): List<GlucoseReadingEntity> = emptyList()
        override fun getNotes(): List<NotesEntity> = emptyList()
        override fun getAppEvents(): List<AppEventEntity> = emptyList()
        override fun getAppEventRecords(): List<AppEventEntity> = emptyList()
        override fun getSensorEvents(): List<SensorEventEntity> = emptyList()
        override fun getAlarmDetails(): List<AlarmDetailEntity> = emptyList()
        override fun getErrorEvents(): List<AppEventEntity> = emptyList()
    }

    override fun doWork(): Result {
        val records = UploadQueueManager.filterNotBlocked(
            UploadQueueManager.getAll(),
            UploadQueueRecordEntity.uploadQueueLimitRecordId()
        )
        val parameters = NumeraWebApi.UploadParameters(
            LibreAccountManager.getAccount()?.userToken,
            records.map { NumeraWebApi.UploadRecord(it.id, it.recordNumber, it.recordType) }
        )
        return try {
            val response = runBlocking { ServiceDirectory.INSTANCE.numeraWebApi().uploadRecords(parameters) }
            if (response.status == 0) {
                val tokens = response.result?.tokens ?: emptyList()
                LibreViewManager.handleWorkerResponse(
                    true,
                    UploadResponse(QueueOnlyBatch, UploadResponse.UploadedRecords(tokens)),
                    200
                )
                Result.success()
            } else {
                LibreViewManager.handleWorkerResponse(false, null, response.status)
                Result.failure()
            }
        } catch (e: HttpException) {
            LibreViewManager.handleWorkerResponse(false, null, e.code())
            Result.retry()
        } catch (e: java.io.IOException) {
            LibreViewManager.handleWorkerResponse(false, null, UploadErrorType.networkUnreachable.statusCode())
            Result.retry()
        }
    }
}
