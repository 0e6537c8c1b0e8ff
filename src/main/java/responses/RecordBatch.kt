/*
 * The stored records one upload carried, grouped by kind, so that those kinds can be purged by age
 * once the upload has been accepted.
 */
package responses

import com.renlalio.trident.app.entities.AlarmDetailEntity
import com.renlalio.trident.app.entities.AppEventEntity
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.entities.SensorEventEntity

interface RecordBatch {
    fun getGlucoseReadings(): List<GlucoseReadingEntity>
    fun getHistoricGlucose(): List<GlucoseReadingEntity>
    fun getSensorReadings(): List<GlucoseReadingEntity>
    fun getNotes(): List<NotesEntity>
    fun getAppEvents(): List<AppEventEntity>
    fun getAppEventRecords(): List<AppEventEntity>
    fun getSensorEvents(): List<SensorEventEntity>
    fun getAlarmDetails(): List<AlarmDetailEntity>
    fun getErrorEvents(): List<AppEventEntity>
}
