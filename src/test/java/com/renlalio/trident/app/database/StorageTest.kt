package com.renlalio.trident.app.database

import app.glucose.GlycemicAlarmStatus
import app.glucose.ReadingStatus
import app.glucose2.Trend
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.database.managers.AppEventManager
import com.renlalio.trident.app.database.managers.DataRetentionManager
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import io.realm.Realm
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.SensorEntity
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val now = System.currentTimeMillis()

    private fun daysAgo(days: Long) = Date(now - TimeUnit.DAYS.toMillis(days))

    private fun storeReading(sensor: SensorEntity, lifeCount: Int, time: Date, glucose: Double): GlucoseReadingEntity =
        GlucoseReadingManager.createReading(
            sensor, lifeCount, time, "UTC", glucose, glucose, 0.0, 0, Trend.STABLE, 0.0, 0, 0, 0,
            ReadingStatus.OK, 0, 0, 0, 0, GlycemicAlarmStatus.NORMAL_GLUCOSE, 0.0, 0, "", 0,
            false, false, 0, 0.0, 0
        )

    private fun sensor(id: Int, serial: String) = SensorEntity(id = id, serialNumber = serial).also { insertOrUpdate(it) }

    @Test
    fun readingsAndEventsSavedThroughManagersComeBackFromTheirQueries() {
        Realm.deleteRealm(Realm.getDefaultConfiguration()!!)
        val sensor = sensor(901, "STORE0001")
        storeReading(sensor, 120, daysAgo(3), 140.0)
        storeReading(sensor, 100, daysAgo(5), 100.0)
        storeReading(sensor, 110, daysAgo(4), 120.0)
        storeReading(sensor, 90, daysAgo(9), 80.0)

        val after = GlucoseReadingManager.getCurrentReadingsAfter(daysAgo(6), 10)
            .filter { it.sensor?.serialNumber == "STORE0001" }
        assertEquals(listOf(100.0, 120.0, 140.0), after.map { it.currentGlucose })
        assertEquals(120, GlucoseReadingManager.getReadingBySensorAndLifeCount("STORE0001", 120)?.lifeCount)
        assertEquals(120, GlucoseReadingManager.getLatestReading()?.lifeCount)
        insertOrUpdate(storeReading(sensor, 130, daysAgo(2), 150.0).apply { rssi = -60 })
        assertEquals(20, GlucoseReadingManager.getRssiValidRatio("STORE0001"))

        AppEventManager.addBlocking(1, daysAgo(2), "UTC", "", "recent", false, 46)
        AppEventManager.addBlocking(2, daysAgo(20), "UTC", "", "old", false, 46)
        assertEquals(listOf("recent"), AppEventManager.getEventsByErrorCodeSince(46, daysAgo(10)).map { it.eventData })
    }

    @Test
    fun notesAndSensorsSavedThroughManagersComeBackFromTheirQueries() {
        val base = now - TimeUnit.DAYS.toMillis(60)
        for (hour in listOf(3L, 1L, 2L)) {
            NotesManager.saveNote(NotesEntity(timestampUTC = base + TimeUnit.HOURS.toMillis(hour), comment = "note $hour"))
        }
        NotesManager.saveNote(NotesEntity(timestampUTC = base + 60_000, comment = "deleted").apply { isDeleted = true })
        NotesManager.saveNote(NotesEntity(timestampUTC = base + TimeUnit.HOURS.toMillis(5), comment = "later"))

        val notes = NotesManager.getNotesInRange(Date(base), Date(base + TimeUnit.HOURS.toMillis(3)), false)
        assertEquals(listOf("note 1", "note 2", "note 3"), notes.map { it.comment })

        val stored = SensorEntityManager.copySensor(SensorEntity(serialNumber = "SENSOR003"))
        assertEquals(stored.id, SensorEntityManager.getSensorBySerialNumber("SENSOR003")?.id)
    }

    @Test
    fun savePrimaryKeyActionAssignsTheNextKeyOnlyWhenNoneIsSet() {
        sensor(950, "KEYS00001")
        val unsaved = ReminderEntity(description = "new")
        val keyed = ReminderEntity(id = 7, description = "keyed")
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { DatabaseListener.SavePrimaryKeyAction(unsaved).invoke(it) }
            realm.executeTransaction { DatabaseListener.SavePrimaryKeyAction(keyed).invoke(it) }
        }
        assertEquals(951L, unsaved.id)
        assertEquals(7L, keyed.id)
    }

    @Test
    fun dataRetentionPurgesReadingsOlderThanItsSettingAndKeepsTheRest() {
        AppConfig.loadConfigRuntime(AppConfigConstKeys.UserSettingsKeys.DataRetention.toString(), "30")
        val sensor = sensor(902, "RETAIN001")
        storeReading(sensor, 10, daysAgo(40), 90.0)
        storeReading(sensor, 20, daysAgo(1), 95.0)

        DataRetentionManager.purgeOlderRecords(DataRetentionManager.EntityEvent.GlucoseReadingEntityEvent)

        assertEquals(listOf(20), GlucoseReadingManager.getReadingsBySerialNumber("RETAIN001").map { it.lifeCount })
    }
}
