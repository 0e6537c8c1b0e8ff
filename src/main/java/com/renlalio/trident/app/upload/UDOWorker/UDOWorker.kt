package com.renlalio.trident.app.upload.UDOWorker

import android.content.Context
import app.glucose.GlycemicAlarmStatus
import app.glucose.SensorReading
import app.glucose2.Trend
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.renlalio.trident.app.database.RealmDatabaseConfig.StorageKey
import com.renlalio.trident.app.database.managers.AlarmDetailManager
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.database.managers.SensorEventManager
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
import com.renlalio.trident.app.upload.model.CurrentEntryStrategy
import com.renlalio.trident.app.upload.model.DeviceSettingsBuilder
import com.renlalio.trident.app.upload.model.Entry
import com.renlalio.trident.app.upload.model.UploadDataConstants
import com.renlalio.trident.app.upload.model.UploadEntry
import errors.UploadErrorType
import io.realm.RealmObject
import java.time.Instant
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import responses.RecordBatch
import responses.UploadResponse
import retrofit2.HttpException

/**
 * Uploads the queued records that are not held back (see UploadQueueRecordEntity) to the account
 * server, each with the entry of the stored item it names and the phone's settings, and hands the
 * outcome to LibreViewManager.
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

    /** A stored note's or event's own fields, without the entities it refers to (sensor, reading). */
    private val content = GsonBuilder().addSerializationExclusionStrategy(object : ExclusionStrategy {
        override fun shouldSkipField(field: FieldAttributes) = RealmObject::class.java.isAssignableFrom(field.declaredClass)
        override fun shouldSkipClass(clazz: Class<*>) = false
    }).create()

    /** The entry of the stored item a queued record names; null once that item is gone. */
    private fun entry(record: UploadQueueRecordEntity): Entry? {
        val number = record.recordNumber
        val ids = listOf(number.toInt())
        return when (val key = StorageKey.valueOf(record.recordType)) {
            StorageKey.CURRENT_READING, StorageKey.HISTORIC_READING, StorageKey.VIEWED_READING ->
                GlucoseReadingManager.getReadingByCompositeKey(number)?.let { reading ->
                    val properties = CurrentEntryStrategy().process(sensorReading(reading))
                    properties.addProperty(UploadDataConstants.GLUCOSE_VALUE.rawValue,
                        if (key == StorageKey.HISTORIC_READING) reading.historicGlucose else reading.currentGlucose)
                    UploadEntry(number, false, reading.zonedTimestamp, properties)
                }
            StorageKey.NOTE -> NotesManager.getNotesByIds(ids).firstOrNull()?.let {
                UploadEntry(number, it.isDeleted, Instant.ofEpochMilli(it.timestampUTC).atZone(TimeZone.getTimeZone(it.timeZone).toZoneId()), content.toJsonTree(it).asJsonObject)
            }
            StorageKey.SENSOR_EVENTS, StorageKey.SENSOR_ENDED -> SensorEventManager.findByRecordNumbers(ids).firstOrNull()?.let {
                UploadEntry(number, false, it.timestampUTC.toInstant().atZone(ZoneOffset.UTC), content.toJsonTree(it).asJsonObject)
            }
            StorageKey.ALARM_DETAIL -> AlarmDetailManager.findByIds(ids).firstOrNull()?.let {
                UploadEntry(number, false, it.timestampUTC.toInstant().atZone(ZoneOffset.UTC), content.toJsonTree(it).asJsonObject)
            }
            else -> null
        }
    }

    /** A stored reading as the entry strategies take it; unknown stored codes read as not determined. */
    private fun sensorReading(reading: GlucoseReadingEntity) = SensorReading(reading.compositeKey,
        reading.sensor?.serialNumber ?: "", reading.zonedTimestamp, reading.currentGlucose, !reading.isHistoric,
        Trend.fromValue(reading.trend) ?: Trend.NOT_DETERMINED, reading.actionable == 1, reading.lifeCount,
        reading.alarmPresentFlag, reading.alarmRemoveFlag, reading.alarmEpisodeFlag,
        GlycemicAlarmStatus.fromRawValue(reading.glycemicAlarmStatus) ?: GlycemicAlarmStatus.ALARM_NOT_DETERMINED,
        reading.uncappedGlucose, reading.historicGlucose, reading.viewed, reading.extendedUDOflag,
        SensorReading.RangeStatus.fromRawValue(reading.resultRange) ?: SensorReading.RangeStatus.inRange, false,
        SensorReading.RangeStatus.fromRawValue(reading.userResultRange) ?: SensorReading.RangeStatus.inRange)

    override fun doWork(): Result {
        val records = UploadQueueManager.filterNotBlocked(
            UploadQueueManager.getAll(),
            UploadQueueRecordEntity.uploadQueueLimitRecordId()
        )
        val parameters = NumeraWebApi.UploadParameters(
            LibreAccountManager.getAccount()?.userToken,
            records.map { NumeraWebApi.UploadRecord(it.id, it.recordNumber, it.recordType, entry(it)) },
            DeviceSettingsBuilder.createDeviceSettings(applicationContext)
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
