package com.renlalio.trident.app.ui.alarm

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.freestylelibre3.app.es.R
import com.google.android.material.navigation.NavigationView
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.services.ServiceDirectory
import android.widget.CompoundButton
import app.glucose2.AlarmType
import app.units2.GlucoseUnit
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.widgets.NonWrappingNumberPicker
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.database.managers.AlarmConfigManager
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import io.realm.Realm
import org.robolectric.shadows.ShadowDialog
import kotlinx.coroutines.runBlocking
import tutorials.AlarmsTutorialPrefs
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The drawer's alarms item, behind the splash's licence check, with notifications, exact alarms and DND access allowed. */
@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val server = LabelingServer()
    private lateinit var activity: TridentMainActivity

    @Before
    fun start() {
        Realm.deleteRealm(Realm.getDefaultConfiguration()!!)
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
            .putString(ServiceDirectory.LABELING_SERVER_URL_SETTING, server.start()).commit()
        AppLauncher.sensorService()
        runBlocking { AppConfigSetup.loadConfig(app, false) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationPolicyAccessGranted(true)
        activity = AppLauncher.openMain()
    }

    @After
    fun stopServer() = server.stop()

    private fun destination() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    private fun next(screen: Int) {
        activity.findViewById<View>(R.id.btnNext).performClick()
        AppLauncher.settle { destination() == screen }
        assertEquals(activity.resources.getResourceEntryName(screen), screen, destination())
    }

    private fun openAlarms(screen: Int) {
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_alarms))
        AppLauncher.settle { destination() == screen }
        assertEquals(activity.resources.getResourceEntryName(screen), screen, destination())
    }

    @Test
    fun firstOpeningRunsTheTutorialThenListsTheAlarms() {
        openAlarms(R.id.firstTimeAlarmsTutorialFragment)
        next(R.id.firstTimeAlarmsHeadphoneTutorialFragment)
        next(R.id.firstTimePhoneSettingsFragment)
        next(R.id.firstTimeDoNotDisturbFragment)
        activity.findViewById<View>(R.id.btnNext).performClick()
        AppLauncher.settle { destination() != R.id.firstTimeDoNotDisturbFragment }

        openAlarms(R.id.alarmScreensConfigurationFragment)

        assertEquals(listOf(R.string.alarm_low_glucose, R.string.alarm_high_glucose, R.string.alarm_serious_low_glucose, R.string.alarm_signal_loss)
            .map { activity.getString(it) }.sorted(), alarmRows().keys.sorted())
    }

    /** The rows of the alarms settings list by the alarm name they show. */
    private fun alarmRows(): Map<String, View> {
        val list = activity.findViewById<RecyclerView>(R.id.alarmMenuList)
        AppLauncher.settle { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.txtAlarmName).text.toString() }
    }

    private fun openLowGlucoseAlarm() {
        AlarmsTutorialPrefs.setCompleted(true)
        openAlarms(R.id.alarmScreensConfigurationFragment)
        alarmRows().getValue(activity.getString(R.string.alarm_low_glucose)).performClick()
        AppLauncher.settle { destination() == R.id.alarmSetupGlucoseFragment }
        AppLauncher.settle { activity.findViewById<View>(R.id.alarmSwitch)?.hasOnClickListeners() != null }
    }

    private fun lowAlarm() = AppConfig.retrieveAlarmConfigForType(AlarmType.lowGlucose.value)!!

    @Test
    fun theLowThresholdAndSoundPickedAreStored() {
        SettingsManager.setGlucoseUnit(GlucoseUnit.MG_PER_DECILITER)
        openLowGlucoseAlarm()
        val switch = activity.findViewById<CompoundButton>(R.id.alarmSwitch)
        if (!switch.isChecked) switch.performClick()
        AppLauncher.settle { lowAlarm().enabled == true }

        activity.findViewById<View>(R.id.setupAlarmAction).performClick()
        AppLauncher.settle { destination() == R.id.alarmSetupThresholdFragment }
        val picker = activity.findViewById<NonWrappingNumberPicker>(R.id.glucoseValuePicker)
        AppLauncher.settle { picker.displayedValues != null }
        picker.value = picker.displayedValues.indexOfFirst { it.startsWith("75 ") }
        activity.findViewById<View>(R.id.saveAction).performClick()
        AppLauncher.settle { destination() == R.id.alarmSetupGlucoseFragment }

        activity.findViewById<View>(R.id.alarmToneTextView).performClick()
        AppLauncher.settle { destination() == R.id.alarmSetupSoundFragment }
        val tones = activity.findViewById<RecyclerView>(R.id.soundListView)
        tones.measure(0, 0); tones.layout(0, 0, 1080, 2000)
        tones.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.saveAction).performClick()
        AppLauncher.settle { destination() == R.id.alarmSetupGlucoseFragment }

        assertEquals(75.0, lowAlarm().threshold!!, 0.0)
        assertEquals(true, lowAlarm().enabled)
        assertEquals(1, lowAlarm().soundType)
        assertEquals(activity.resources.getStringArray(R.array.alarmToneList)[1], lowAlarm().soundSetting)
    }

    @Test
    fun aThresholdThatIsNoPickerEntryOpensOnTheNearestEntry() {
        SettingsManager.setGlucoseUnit(GlucoseUnit.MG_PER_DECILITER)
        AlarmConfigManager.getByAlarmType(AlarmType.lowGlucose.value).first()
            .also { it.threshold = 99.0; AppConfig.updateAlarmConfig(it) }
        openLowGlucoseAlarm()

        activity.findViewById<View>(R.id.setupAlarmAction).performClick()
        AppLauncher.settle { destination() == R.id.alarmSetupThresholdFragment }
        val picker = activity.findViewById<NonWrappingNumberPicker>(R.id.glucoseValuePicker)
        AppLauncher.settle { picker.displayedValues != null }

        assertTrue(picker.displayedValues[picker.value].startsWith("100 "))
    }

    @Test
    fun theSignalLossAlarmSwitchedOffIsStored() {
        AlarmsTutorialPrefs.setCompleted(true)
        openAlarms(R.id.alarmScreensConfigurationFragment)
        alarmRows().getValue(activity.getString(R.string.alarm_signal_loss)).performClick()
        AppLauncher.settle { destination() == R.id.alarmSetupSignalLossFragment }
        val switch = activity.findViewById<CompoundButton>(R.id.alarmSwitch)
        AppLauncher.settle { switch.isChecked }

        switch.performClick()
        AppLauncher.settle { AppConfig.retrieveAlarmConfigForType(AlarmType.signalLoss.value)!!.enabled == false }

        assertEquals(View.GONE, activity.findViewById<View>(R.id.alarmSignalActionView).visibility)
    }

    @Test
    fun aLowThresholdOutsideTheAllowedRangeIsRefused() {
        SettingsManager.setGlucoseUnit(GlucoseUnit.MG_PER_DECILITER)
        openLowGlucoseAlarm()
        val switch = activity.findViewById<CompoundButton>(R.id.alarmSwitch)
        if (!switch.isChecked) switch.performClick()
        activity.findViewById<View>(R.id.setupAlarmAction).performClick()
        AppLauncher.settle { destination() == R.id.alarmSetupThresholdFragment }
        val picker = activity.findViewById<NonWrappingNumberPicker>(R.id.glucoseValuePicker)
        AppLauncher.settle { picker.displayedValues != null }

        assertEquals(listOf("60 ", "100 "), listOf(picker.displayedValues.first().substringBefore("m"), picker.displayedValues[picker.maxValue].substringBefore("m")))
        picker.value = picker.maxValue + 4
        activity.findViewById<View>(R.id.saveAction).performClick()
        AppLauncher.settle { destination() == R.id.alarmSetupGlucoseFragment }

        assertEquals(100.0, lowAlarm().threshold!!, 0.0)
    }

    @Test
    fun withoutDoNotDisturbAccessTheAlarmsUnavailableDialogShows() {
        LibreAccountManager.setAccountlessSetup(true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationPolicyAccessGranted(false)
        openLowGlucoseAlarm()
        val switch = activity.findViewById<CompoundButton>(R.id.alarmSwitch)
        if (!switch.isChecked) switch.performClick()
        AppLauncher.settle { lowAlarm().enabled == true }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        activity.findViewById<CompoundButton>(R.id.dndOverrideSwitch).performClick()
        AppLauncher.settle { lowAlarm().overrideDND == true }

        activity.onBackPressedDispatcher.onBackPressed()
        val badge = { activity.findViewById<View>(R.id.alarmUnavailableBadge) }
        AppLauncher.settle { destination() == R.id.alarmScreensConfigurationFragment && badge()?.visibility == View.VISIBLE }
        badge().performClick()

        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(activity.getString(R.string.alarms_unavailable_dnd_access),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.dismiss()
    }
}
