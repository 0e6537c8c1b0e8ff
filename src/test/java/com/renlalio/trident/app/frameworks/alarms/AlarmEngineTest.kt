package com.renlalio.trident.app.frameworks.alarms

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.os.Bundle
import android.preference.PreferenceManager
import app.glucose2.AlarmType
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.database.managers.AlarmConfigManager
import com.renlalio.trident.app.database.managers.AlarmMapIndex
import com.renlalio.trident.app.database.managers.AlarmState
import com.renlalio.trident.app.frameworks.mobileservices.libre3.libre3ActivateParam
import com.renlalio.trident.app.services.ServiceDirectory
import io.realm.Realm
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sensor.StandInSensor

/** The alarm engine judges the stand-in sensor's readings and the app posts and clears the alarms' notifications. */
@RunWith(RobolectricTestRunner::class)
class AlarmEngineTest {
    private val server = LabelingServer()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun configuredAppWithTheSensorService() {
        Realm.deleteRealm(Realm.getDefaultConfiguration()!!)
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
            .putString(ServiceDirectory.LABELING_SERVER_URL_SETTING, server.start()).commit()
        runBlocking { AppConfigSetup.loadConfig(app, false) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppLauncher.sensorService()
        // The low alarm is off by default: the user turned it on at 70 mg/dL. Fixed low (55) and signal loss are on.
        AlarmConfigManager.getByAlarmType(AlarmType.lowGlucose.value).first()
            .also { it.enabled = true; it.threshold = 70.0; AppConfig.updateAlarmConfig(it) }
        AlarmManager.getInstance().alarmStateMap = null
    }

    @After
    fun stop() {
        StandInSensor.endSession()
        server.stop()
    }

    /** Starts a new stand-in sensor with these readings (mg/dL) and runs it through its warm-up to the first. */
    private fun sensorReading(values: String) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(StandInSensor.GLUCOSE_VALUES_SETTING, values).commit()
        val extras = Bundle().apply { putByte("respflags", 0); putByte("dsfid", 0) }
        val constructor = Tag::class.java.declaredConstructors.first { it.parameterTypes.firstOrNull() == ByteArray::class.java }
        constructor.isAccessible = true
        val rest: Array<Any?> = if (constructor.parameterCount == 6) arrayOf(0, 0L, null) else arrayOf(0, null)
        val tag = constructor.newInstance("ALARM $values".toByteArray(), intArrayOf(5), arrayOf(extras), *rest) as Tag
        StandInSensor.activateDevice(3, libre3ActivateParam(NfcV.get(tag), 0, null, 0, null, emptyList(), emptyList()))
        ShadowLooper.idleMainLooper(StandInSensor.WARMUP_MINUTES + 1L, TimeUnit.MINUTES)
    }

    private fun nextMinutes(minutes: Long) = ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES)

    private fun title(id: Int) = shadowOf(notifications).getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun aLowReadingRaisesTheLowAlarmAnUrgentLowOneTheFixedLowAlarmAndAReadingInRangeClearsBoth() {
        sensorReading("60,50,120")
        assertEquals(app.getString(R.string.alarm_low_glucose), title(1020))
        assertNull(title(1015))

        nextMinutes(1)
        assertEquals(app.getString(R.string.alarm_serious_low_glucose), title(1015))

        nextMinutes(1)
        assertNull(title(1020))
        assertNull(title(1015))
    }

    @Test
    fun aDismissedLowAlarmStaysQuietWhileTheReadingsStayLow() {
        sensorReading("60")
        shadowOf(notifications).getNotification(1020)!!.actions[0].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertNull(title(1020))

        nextMinutes(1)
        assertNull(title(1020))
    }

    @Test
    fun clearingALowAlarmsNotificationTellsTheEngineItWasSeen() {
        sensorReading("62")
        val notification = shadowOf(notifications).getNotification(1020)!!
        notifications.cancel(1020)
        notification.deleteIntent.send()
        ShadowLooper.idleMainLooper()

        assertEquals(AlarmState.ALARM_STATE_DISMISSED.rawValue.toByte(),
            AlarmManager.getInstance().alarmStateMap!![AlarmMapIndex.MAP_INDEX_LOW_ALARM.rawValue])
    }

    @Test
    fun noReadingForTheSignalLossTimeRaisesTheSignalLossAlarm() {
        sensorReading("104")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(StandInSensor.GLUCOSE_VALUES_SETTING, "").commit()
        nextMinutes(AlarmManager.SIGNAL_LOSS_MINUTES - 1L)
        assertNull(title(1035))

        nextMinutes(1)
        assertEquals(app.getString(R.string.alarm_signal_loss), title(1035))
    }
}
