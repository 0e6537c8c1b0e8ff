package com.renlalio.trident.app.ui.home

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.glucose.GlycemicAlarmStatus
import app.glucose.ReadingStatus
import app.glucose.SensorStatus
import app.glucose2.GlucoseSettingsProvider
import app.glucose2.Trend
import app.units2.GlucoseUnit
import com.freestylelibre3.app.es.R
import com.google.android.material.navigation.NavigationView
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.activities.TridentMainActivity
import android.app.AlarmManager
import android.content.Context
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.views.charts.GlucoseGraphView
import android.widget.NumberPicker
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.database.managers.SensorEventManager
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.mobileservices.libre3.libre3ActivateParam
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import notes.NoteType
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import sensor.StandInSensor
import glucose.DBSensorActivatedEvent
import io.realm.Realm
import java.util.Date
import java.util.TimeZone
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Home as the drawer opens it, with a sensor and readings stored as the sensor service stores them, or with the stand-in sensor. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val server = LabelingServer()
    private val app = RuntimeEnvironment.getApplication()
    private val minute = 60_000L

    @Before
    fun emptyDatabaseWithPermissions() {
        AppLauncher.firstRun(server.start())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    @After
    fun stop() {
        StandInSensor.endSession()
        server.stop()
    }

    /**
     * A new stand-in sensor (an ended one can't start again) sending these readings (mg/dL) a minute apart, run through
     * its warm-up. Its minutes pass on the looper's clock, not the wall clock, so home opened then still finds the
     * sensor warming up; the readings that arrive while it is shown show all the same.
     */
    private fun standInSensor(serial: String, values: String) {
        runBlocking { AppConfigSetup.loadConfig(app, false) }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(StandInSensor.GLUCOSE_VALUES_SETTING, values).commit()
        val extras = Bundle().apply { putByte("respflags", 0); putByte("dsfid", 0) }
        val constructor = Tag::class.java.declaredConstructors.first { it.parameterTypes.firstOrNull() == ByteArray::class.java }
        constructor.isAccessible = true
        val rest: Array<Any?> = if (constructor.parameterCount == 6) arrayOf(0, 0L, null) else arrayOf(0, null)
        val tag = constructor.newInstance(serial.toByteArray(), intArrayOf(5), arrayOf(extras), *rest) as Tag
        StandInSensor.activateDevice(3, libre3ActivateParam(NfcV.get(tag), 0, null, 0, null, emptyList(), emptyList()))
        nextMinutes(StandInSensor.WARMUP_MINUTES)
    }

    private fun nextMinutes(minutes: Int) = ShadowLooper.idleMainLooper(minutes.toLong(), TimeUnit.MINUTES)

    /** Lets a minute pass and waits until home shows the reading it brought. */
    private fun nextReading(activity: TridentMainActivity, mgdl: String) {
        nextMinutes(1)
        AppLauncher.settle { text(activity, R.id.glucoseValue) == mgdl }
    }

    /** A sensor activated [minutesAgo] with a one-hour warm-up, stored and announced as after activation. */
    private fun sensor(minutesAgo: Int): SensorEntity {
        val sensor = SensorEntityManager.copySensor(SensorEntity(serialNumber = "HOME0001",
            activationDateUTC = Date(System.currentTimeMillis() - minutesAgo * minute), warmupDuration = 60, wearDuration = 20160))
        SensorEventManager.createSensorEvent(sensor, 1, Date(), SensorStatus.WARMINGUP, 0.0)
        AppCore.getSensorStateManger().update(DBSensorActivatedEvent(sensor, 1.0))
        return sensor
    }

    private fun reading(sensor: SensorEntity, minutesAgo: Int, mgdl: Double, trend: Trend = Trend.STABLE,
                        alarm: GlycemicAlarmStatus = GlycemicAlarmStatus.NORMAL_GLUCOSE) =
        GlucoseReadingManager.createReading(sensor, 1000 - minutesAgo, Date(System.currentTimeMillis() - minutesAgo * minute),
            TimeZone.getDefault().id, mgdl, mgdl, mgdl, 0, trend, 0.0, 0, 0, 0, ReadingStatus.OK, 0, 0, 0, 0,
            alarm, 0.0, 0, "", 0, false, false, 0, mgdl, 0)

    private fun openHome(): TridentMainActivity {
        val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()
        AppLauncher.settle { destination(activity) != null }
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_home))
        AppLauncher.settle { destination(activity) == R.id.homeFragment && activity.findViewById<View>(R.id.glucoseBanner) != null }
        return activity
    }

    private fun destination(activity: TridentMainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination?.id

    private fun text(activity: TridentMainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun drawerHomeItemOpensHome() {
        reading(sensor(minutesAgo = 600), minutesAgo = 1, mgdl = 100.0)

        val activity = openHome()

        assertEquals(R.id.homeFragment, destination(activity))
    }

    @Test
    fun showsTheCurrentGlucoseInTheChosenUnitWithTrendAndLevelColour() {
        GlucoseSettingsProvider.setGlucoseUnit(GlucoseUnit.MMOL_PER_LITER)
        val sensor = sensor(minutesAgo = 600)
        reading(sensor, minutesAgo = 6, mgdl = 120.0)
        reading(sensor, minutesAgo = 1, mgdl = 252.0, trend = Trend.RISING)

        val activity = openHome()

        assertEquals("14.0", text(activity, R.id.glucoseValue))
        assertEquals(activity.getString(R.string.mmol), text(activity, R.id.glucoseUnit))
        assertEquals(activity.getString(R.string.trendRising), activity.findViewById<View>(R.id.trendArrow).contentDescription)
        assertEquals(activity.getColor(R.color.theme_glucose_high),
            (activity.findViewById<View>(R.id.glucoseBanner).background as ColorDrawable).color)
        GlucoseSettingsProvider.setGlucoseUnit(GlucoseUnit.MG_PER_DECILITER)
    }

    @Test
    fun theApproximateMmolUnitShowsTheGlucoseInMmol() {
        GlucoseSettingsProvider.setGlucoseUnit(GlucoseUnit.MMOL_PER_LITER_APPROXIMATE)
        reading(sensor(minutesAgo = 600), minutesAgo = 1, mgdl = 252.0)

        assertEquals("14.0", text(openHome(), R.id.glucoseValue))
        GlucoseSettingsProvider.setGlucoseUnit(GlucoseUnit.MG_PER_DECILITER)
    }

    @Test
    fun graphShowsTheLastHoursWithTheirNotes() {
        val sensor = sensor(minutesAgo = 2000)
        reading(sensor, minutesAgo = 15 * 60, mgdl = 110.0)
        reading(sensor, minutesAgo = 60, mgdl = 120.0)
        reading(sensor, minutesAgo = 1, mgdl = 130.0)
        NotesManager.saveNote(NotesEntity(timestampUTC = System.currentTimeMillis() - 30 * minute,
            timestampLocal = System.currentTimeMillis() - 30 * minute, comment = "lunch"))

        val graph = openHome().findViewById<GlucoseGraphView>(R.id.glucoseGraph)

        assertEquals(listOf(120.0, 130.0), graph.readings.map { it.currentGlucose })
        assertEquals(listOf("lunch"), graph.notes.map { it.comment })
    }

    @Test
    fun bannerSaysWhyNoGlucoseShowsDuringWarmUpAndSignalLoss() {
        sensor(minutesAgo = 10)
        assertEquals(app.getString(R.string.homeBannerNoReading), text(openHome(), R.id.bannerMessage))

        Realm.deleteRealm(Realm.getDefaultConfiguration()!!)
        reading(sensor(minutesAgo = 600), minutesAgo = 30, mgdl = 100.0)
        val activity = openHome()
        assertEquals(app.getString(R.string.homeBannerSignalLoss), text(activity, R.id.bannerMessage))
        assertEquals("", text(activity, R.id.glucoseValue))
    }

    @Test
    fun withoutASensorOrWithAnEndedSensorHomeLeavesForANewSensor() {
        AppLauncher.agreementsCached()
        assertEquals(R.id.newSensorApplyFragment, destinationAfterHome())

        reading(sensor(minutesAgo = 600), minutesAgo = 1, mgdl = 100.0)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ALARM_SENSOR_ENDED_DETECTION", true).commit()
        assertEquals(R.id.newSensorApplyFragment, destinationAfterHome())
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("ALARM_SENSOR_ENDED_DETECTION").commit()
    }

    private fun destinationAfterHome(): Int? {
        val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()
        AppLauncher.settle { destination(activity) != null }
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_home))
        AppLauncher.settle { destination(activity) == R.id.newSensorApplyFragment }
        return destination(activity)
    }

    @Test
    fun lowGlucoseOffersAReminderThatAddReminderSets() {
        reading(sensor(minutesAgo = 600), minutesAgo = 1, mgdl = 60.0, alarm = GlycemicAlarmStatus.LOW_GLUCOSE)
        val activity = openHome()

        activity.findViewById<View>(R.id.buttonSetReminder).performClick()
        AppLauncher.settle { activity.findViewById<View>(R.id.buttonContinue) != null }
        val picker = activity.findViewById<NumberPicker>(R.id.reminderIntervalPicker)
        assertEquals(listOf("15 mins", "30 mins"), picker.displayedValues.toList())
        val before = System.currentTimeMillis()
        activity.findViewById<View>(R.id.buttonContinue).performClick()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val inAQuarterOfAnHour = { alarms.scheduledAlarms.any { it.triggerAtTime in before + 15 * minute..System.currentTimeMillis() + 15 * minute } }
        AppLauncher.settle { inAQuarterOfAnHour() && destination(activity) == R.id.homeFragment }

        assertEquals(R.id.homeFragment, destination(activity))
        assertTrue(inAQuarterOfAnHour())
    }

    @Test
    fun aReadingThatArrivesWhileHomeIsShownShowsInTheBannerAndTheGraph() {
        standInSensor("HOME0002", "104,110")
        val activity = openHome()
        nextReading(activity, "104")
        nextReading(activity, "110")

        assertEquals("110", text(activity, R.id.glucoseValue))
        assertEquals(listOf(104.0, 110.0), activity.findViewById<GlucoseGraphView>(R.id.glucoseGraph).readings.map { it.currentGlucose })
    }

    @Test
    fun addNoteIsOfferedWhileTheLatestReadingHasNoNoteAndOpensTheNoteEntry() {
        standInSensor("HOME0003", "104,110")
        val activity = openHome()
        val addNote = { activity.findViewById<View>(R.id.buttonAddNote) }
        nextReading(activity, "104")
        AppLauncher.settle { addNote().visibility == View.VISIBLE }

        addNote().performClick()
        AppLauncher.settle { destination(activity) == R.id.noteEntryFragment }
        activity.findViewById<EditText>(R.id.edtNotesComments).setText("walk")
        activity.findViewById<View>(R.id.btnNoteDone).performClick()
        AppLauncher.settle { destination(activity) == R.id.homeFragment && addNote()?.visibility == View.GONE }
        assertEquals(View.GONE, addNote().visibility)

        nextMinutes(1)
        AppLauncher.settle { addNote().visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, addNote().visibility)
    }

    @Test
    fun aTapOnANoteMarkerOfTheGraphListsItsNoteAndEditOpensIt() {
        reading(sensor(minutesAgo = 600), minutesAgo = 1, mgdl = 100.0)
        NotesManager.saveNote(NotesEntity(timestampUTC = System.currentTimeMillis() - 30 * minute,
            timestampLocal = System.currentTimeMillis() - 30 * minute, comment = "lunch").apply {
            noteElements.add(NotesManager.saveNoteElement(NoteType.FAST_INSULIN.ordinal, 0, 6.0, 0.0))
        })
        val activity = openHome()
        val graph = activity.findViewById<GlucoseGraphView>(R.id.glucoseGraph)

        val x = graph.width * (1 - 30f / (12 * 60))
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            graph.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, x, graph.height - 8f, 0))
        }
        AppLauncher.settle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.noteDialogTimestamp) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("lunch", dialog.findViewById<TextView>(R.id.noteDialogDescription).text.toString())
        assertEquals(activity.getString(R.string.rapidActingInsulin) + " (6)", dialog.findViewById<TextView>(R.id.txtNoteDescription).text.toString())
        (dialog.findViewById<View>(R.id.noteDialogTimestamp).parent as View).performClick()
        AppLauncher.settle { destination(activity) == R.id.noteEntryFragment }

        assertEquals("lunch", activity.findViewById<EditText>(R.id.edtNotesComments).text.toString())
        assertEquals("6", activity.findViewById<EditText>(R.id.edtFastInsulinField).text.toString())
    }

    @Test
    fun eachReadingHomeShowsCountsAsAViewInTheSensorUsageReport() {
        standInSensor("HOME0004", "104,110,120,130,140")
        val activity = openHome()
        // the fifth reading comes with the sensor's first batch of historic readings, which the report needs
        listOf("104", "110", "120", "130", "140").forEach { nextReading(activity, it) }

        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_sensor_usage))
        AppLauncher.settle { activity.findViewById<TextView>(R.id.totalViews)?.text?.toString() == "5" }

        assertEquals("5", text(activity, R.id.totalViews))
    }
}
