package com.renlalio.trident.app.frameworks.core

import app.glucose.GlycemicAlarmStatus
import app.glucose.ReadingStatus
import app.glucose2.Trend
import com.renlalio.trident.app.core.AppCoreEvents.ACCurrentReadingChangeEvent
import com.renlalio.trident.app.core.AppCoreEvents.ACSensorStateChangeEvent
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.frameworks.eventbus.RxEventBus
import glucose.DBRealtimeReadingEvent
import glucose.DBSensorActivatedEvent
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppCoreTest {

    @Test
    fun databaseEventsUpdateSensorStateAndCurrentReadingAndComeBackAsAcEvents() {
        val bus = RxEventBus.getInstance()
        val received = mutableListOf<Any>()
        bus.register("AppCoreTest", ACSensorStateChangeEvent::class.java, false) { received += it }
        bus.register("AppCoreTest", ACCurrentReadingChangeEvent::class.java, false) { received += it }

        val activation = Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(90))
        val sensor = SensorEntity(id = 931, serialNumber = "CORE00001", activationDateUTC = activation,
            warmupDuration = 60, wearDuration = 20160).also { insertOrUpdate(it) }
        bus.send(DBSensorActivatedEvent(sensor, 1.0))

        val state = (received.single() as ACSensorStateChangeEvent).sensorState
        assertEquals("CORE00001", state.sensorId)
        assertEquals(SensorState.SensorStateValue.SENSOR_WARMUP, state.state)
        assertEquals(0, state.remainingWarmup)
        assertEquals("CORE00001", AppCore.getSensorState()?.sensorId)

        val reading = GlucoseReadingManager.createReading(
            sensor, 90, Date(), "UTC", 123.0, 123.0, 0.0, 0, Trend.STABLE, 0.0, 0, 0, 0,
            ReadingStatus.OK, 0, 0, 0, 0, GlycemicAlarmStatus.NORMAL_GLUCOSE, 0.0, 0, "", 0,
            false, false, 0, 0.0, 0
        )
        bus.send(DBRealtimeReadingEvent(reading))

        assertEquals(123.0, (received.last() as ACCurrentReadingChangeEvent).reading?.currentGlucose)
        assertEquals(123.0, AppCore.currentReading?.currentGlucose)
        bus.unRegister("AppCoreTest")
    }
}
