package com.renlalio.trident.app.ui.physical

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import accountserver.AccountServer
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager2.widget.ViewPager2
import com.freestylelibre3.app.es.R
import com.google.android.material.navigation.NavigationView
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.alarms.model.UpdateAgreements
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.database.managers.UploadQueueManager
import app.glucose2.ConfigSource
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.core.AppCoreEvents.ACCurrentReadingChangeEvent
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.frameworks.eventbus.RxEventBus
import com.renlalio.trident.app.frameworks.alarms.PendingAlarmReceiver
import com.renlalio.trident.app.services.clock.BleConnectRetryReceiver
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNfcAdapter
import sensor.StandInSensor

/** A new sensor from the drawer through apply and NFC scan to its warm-up and first reading, with the stand-in sensor. */
@RunWith(RobolectricTestRunner::class)
class NewSensorActivationTest {
    private val server = LabelingServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedPhoneWithNfcAndTheSensorService() {
        AppLauncher.firstRun(server.start())
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(StandInSensor.GLUCOSE_VALUES_SETTING, "104,110").commit()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The splash screen loaded the app configuration, and the agreements were fetched and accepted on an earlier run.
        runBlocking { AppConfigSetup.loadConfig(app, false) }
        repeat(2) {
            while (UpdateAgreements.isInProgress) Thread.sleep(20)
            runBlocking { AgreementsManager.checkAgreements() }
        }
        AgreementsManager.termsOfUseAgreementUpdate = false
        AgreementsManager.privacyNoticeAgreementUpdate = false
        AgreementsManager.phoneWarningsUpdate = false
        AgreementsManager.hasAcceptedTermsOfUse = true
        AgreementsManager.hasAcceptedPrivacyNotice = true
        AgreementsManager.hasAcceptedPhoneWarningsNotice = true
    }

    @After
    fun stop() {
        StandInSensor.endSession()
        LibreAccountManager.resetSession()
        server.stop()
    }

    /** Like AppLauncher.settle, for up to 20 s: the first start in a test JVM is slow. */
    private fun settle(done: () -> Boolean) = repeat(10) { if (!done()) AppLauncher.settle(done) }

    private fun destination(activity: TridentMainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    /** Starts the main screen and opens "start new sensor" from the drawer: the apply screen. */
    private fun openApply(): TridentMainActivity {
        val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()
        settle { activity.findViewById<View>(R.id.btnGetStartedNow)?.hasOnClickListeners() == true }
        activity.onNavigationItemSelected(
            activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_start_new_sensor))
        settle { destination(activity) == R.id.newSensorApplyFragment && activity.findViewById<View>(R.id.nextBtn) != null }
        assertEquals(activity.resources.getResourceEntryName(destination(activity)) + " " +
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text, R.id.newSensorApplyFragment, destination(activity))
        return activity
    }

    /** Goes on from the apply screen to the scan. */
    private fun openScan(): TridentMainActivity {
        val activity = openApply()
        activity.findViewById<View>(R.id.nextBtn).performClick()
        settle { destination(activity) == R.id.newSensorScanFragment }
        assertEquals(R.id.newSensorScanFragment, destination(activity))
        return activity
    }

    /** A tag as the reader mode hands it over: its id, and an NFC-V interface when it is a sensor. */
    private fun tag(id: String, sensor: Boolean): Tag {
        val tech = if (sensor) 5 else 1 // TagTechnology.NFC_V, NFC_A
        val extras = Bundle().apply { putByte("respflags", 0); putByte("dsfid", 0); putShort("sak", 0); putByteArray("atqa", byteArrayOf(0, 0)) }
        val constructor = Tag::class.java.declaredConstructors.first { it.parameterTypes.firstOrNull() == ByteArray::class.java }
        constructor.isAccessible = true
        val rest: Array<Any?> = if (constructor.parameterCount == 6) arrayOf(0, 0L, null) else arrayOf(0, null)
        return constructor.newInstance(id.toByteArray(), intArrayOf(tech), arrayOf(extras), *rest) as Tag
    }

    private fun scan(activity: TridentMainActivity, tag: Tag) {
        settle { shadowOf(NfcAdapter.getDefaultAdapter(app)).isInReaderMode }
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag)
    }

    @Test
    fun withoutAnAccountAScannedSensorWarmsUpAndItsFirstReadingIsStoredCurrentAndQueuedForUpload() {
        val readings = mutableListOf<ACCurrentReadingChangeEvent>()
        RxEventBus.getInstance().register("NewSensorActivationTest", ACCurrentReadingChangeEvent::class.java, false) { readings += it }
        val activity = openScan()

        scan(activity, tag("SENSOR0001", sensor = true))
        settle { destination(activity) == R.id.newSensorWarmUpFragment }

        assertEquals(R.id.newSensorWarmUpFragment, destination(activity))
        assertEquals(true, LibreAccountManager.isAccountlessUser())
        assertNotEquals("0", AppCore.getReceiverID())
        val countdown = { activity.findViewById<TextView>(R.id.warmupTimeTextView)?.text?.toString() }
        assertEquals(StandInSensor.WARMUP_MINUTES.toString(), countdown())
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        settle { countdown() == "50" }
        assertEquals("50", countdown())

        ShadowLooper.idleMainLooper(51, TimeUnit.MINUTES)
        settle { readings.isNotEmpty() }
        RxEventBus.getInstance().unRegister("NewSensorActivationTest")
        assertEquals(104.0, GlucoseReadingManager.getLatestReading()?.currentGlucose)
        assertEquals("SENSOR0001", GlucoseReadingManager.getLatestReading()?.sensor?.serialNumber)
        assertEquals(104.0, readings.first().reading?.currentGlucose)
        assertEquals(104.0, AppCore.currentReading?.currentGlucose)
        assertEquals("SENSOR0001", SensorEntityManager.getActiveSensor()?.serialNumber)
        assertEquals(listOf("CURRENT_READING"), UploadQueueManager.getAll().map { it.recordType }.filter { it == "CURRENT_READING" })
    }

    @Test
    fun signedInAScannedSensorWarmsUpUnderTheAccountsReceiverId() {
        val accounts = AccountServer()
        AppConfigManager.upsert(AppConfigConstKeys.SystemConfigKeys.NewYuUrl.toString(), 0, accounts.start(), ConfigSource.RUNTIME)
        AppConfig.retrieveSystemConfiguration(true)
        accounts.register("ana@example.com", "Secret12345678")
        runBlocking { Bootstrapper.loginHandler.login(CredentialForm("ana@example.com", "Secret12345678", false, false)).toList() }
        val activity = openScan()

        scan(activity, tag("SENSOR0004", sensor = true))
        settle { destination(activity) == R.id.newSensorWarmUpFragment }
        accounts.stop()

        assertEquals(R.id.newSensorWarmUpFragment, destination(activity))
        assertEquals(false, LibreAccountManager.isAccountlessUser())
        assertNotEquals("0", AppCore.getReceiverID())
        assertEquals(LibreAccountManager.getReceiverIdState(), AppCore.getReceiverID())
        assertEquals("SENSOR0004", SensorEntityManager.getActiveSensor()?.serialNumber)
    }

    @Test
    fun aSensorErrorDuringTheWarmUpIsShownAtOnce() {
        val activity = openScan()
        scan(activity, tag("SENSOR0009", sensor = true))
        settle { destination(activity) == R.id.newSensorWarmUpFragment }

        StandInSensor.reportSensorError(7)
        val message = { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString() }
        settle { message() == activity.getString(R.string.error_sensor_terminated_msg) }

        assertEquals(R.id.newSensorApplyFragment, destination(activity))
        assertEquals(activity.getString(R.string.error_sensor_terminated_msg), message())
    }

    @Test
    fun howToApplyOnTheApplyScreenOpensTheApplySensorTutorial() {
        val activity = openApply()

        activity.findViewById<View>(R.id.howToApplySensorLabel).performClick()
        settle { activity.findViewById<TextView>(R.id.txtSensorTitle) != null }

        assertEquals(R.id.applySensorTutorialFragment, destination(activity))
        assertEquals(6, activity.findViewById<ViewPager2>(R.id.applySensorViewPager).adapter!!.itemCount)
        assertEquals(activity.getString(R.string.applySensorTitleStep1), activity.findViewById<TextView>(R.id.txtSensorTitle).text.toString())
        assertEquals(activity.getString(R.string.applySensorTextStep1) + "\n\n" + activity.getString(R.string.applySensorSubTextStep1),
            activity.findViewById<TextView>(R.id.txtSensorSubTitle).text.toString())
    }

    @Test
    fun howToScanOnTheScanScreenOpensTheScanSensorTutorial() {
        val activity = openScan()

        activity.findViewById<View>(R.id.helpItemTitleScanSensorLabel).performClick()
        settle { activity.findViewById<View>(R.id.startSensorViewPager) != null }

        assertEquals(R.id.startSensorTutorialFragment, destination(activity))
    }

    @Test
    fun okOnTheNoNfcDialogEndsTheAppAlsoAfterTheApplyScreenWasLeft() {
        ShadowNfcAdapter.setNfcHardwareExists(false)
        val activity = openApply()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(activity.getString(R.string.nfcUnsupported), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_home))
        settle { destination(activity) != R.id.newSensorApplyFragment }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle { activity.isFinishing }

        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun aTagThatIsNoSensorShowsTheIncompatibleSensorDialog() {
        val activity = openScan()

        scan(activity, tag("CARD", sensor = false))
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(activity.getString(R.string.error_sensor_incompatible_msg),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(SensorEntityManager.getActiveSensor())
    }

    @Test
    fun aSensorEndedEventEndsTheSessionAndNoSensorStaysActive() {
        val activity = openScan()
        scan(activity, tag("SENSOR0002", sensor = true))
        settle { SensorEntityManager.getActiveSensor() != null }

        StandInSensor.endSession()
        settle { SensorEntityManager.getActiveSensor() == null }

        assertNull(SensorEntityManager.getActiveSensor())
    }

    @Test
    fun aScanOfAnEndedSensorShowsTheSensorTerminatedDialog() {
        scan(openScan(), tag("SENSOR0003", sensor = true))
        settle { SensorEntityManager.getActiveSensor() != null }
        StandInSensor.endSession()
        val activity = openScan()

        scan(activity, tag("SENSOR0003", sensor = true))
        settle { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text ==
            activity.getString(R.string.error_sensor_terminated_msg) }

        assertEquals(activity.getString(R.string.error_sensor_terminated_msg),
            ShadowDialog.getLatestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(SensorEntityManager.getActiveSensor())
    }

    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The title and text of the notification shown under this id. */
    private fun notificationText(id: Int) = shadowOf(notifications).getNotification(id)?.extras?.let {
        "${it.getCharSequence(Notification.EXTRA_TITLE)}: ${it.getCharSequence(Notification.EXTRA_TEXT)}" }

    /** The alarms set for this receiver. */
    private fun alarmsFor(receiver: Class<*>) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /** Scans a new sensor and waits until it is active. */
    private fun startSensor(serial: String) {
        scan(openScan(), tag(serial, sensor = true))
        settle { SensorEntityManager.getActiveSensor() != null }
    }

    @Test
    fun theEndOfWarmUpPostsSensorReady() {
        startSensor("SENSOR0005")

        ShadowLooper.idleMainLooper(StandInSensor.WARMUP_MINUTES.toLong(), TimeUnit.MINUTES)

        assertEquals(app.getString(R.string.sensor_ready_title) + ": " + app.getString(R.string.sensor_ready_msg), notificationText(1040))
    }

    @Test
    fun aStartedSensorIsWarnedThreeDaysOneDayAndOneHourBeforeItsEndUntilItEnds() {
        startSensor("SENSOR0006")
        val end = PreferenceManager.getDefaultSharedPreferences(app).getLong("SENSOR_ENDING_AT", 0)
        val warnings = alarmsFor(PendingAlarmReceiver::class.java)
        assertEquals(listOf(72, 24, 1).map { end - it * 3_600_000L }, warnings.map { it.triggerAtMs }.sorted())

        alarms.fireAlarm(warnings.minBy { it.triggerAtMs })
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.sensor_ending_soon_title) + ": " +
            app.getString(R.string.sensor_ending_soon_msg, "72 hours"), notificationText(1045))

        StandInSensor.endSession()
        settle { SensorEntityManager.getActiveSensor() == null }
        assertEquals(emptyList<Any>(), alarmsFor(PendingAlarmReceiver::class.java))
    }

    @Test
    fun anEndedSensorPostsTheSensorEndedAlarm() {
        startSensor("SENSOR0007")

        StandInSensor.endSession()
        settle { shadowOf(notifications).getNotification(1030) != null }

        assertEquals(app.getString(R.string.alarm_sensor_ended),
            shadowOf(notifications).getNotification(1030)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString())
    }

    @Test
    fun aLostSensorLinkIsTakenUpAgainAMinuteLater() {
        val readings = mutableListOf<ACCurrentReadingChangeEvent>()
        RxEventBus.getInstance().register("NewSensorActivationTest", ACCurrentReadingChangeEvent::class.java, false) { readings += it }
        startSensor("SENSOR0008")
        val lostAt = SystemClock.elapsedRealtime()
        StandInSensor.loseLink()
        ShadowLooper.idleMainLooper(StandInSensor.WARMUP_MINUTES + 2L, TimeUnit.MINUTES)
        assertEquals(0, readings.size)

        val retry = alarmsFor(BleConnectRetryReceiver::class.java).single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, retry.type)
        assertEquals(lostAt + 60_000L, retry.triggerAtMs)
        alarms.fireAlarm(retry)
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        settle { readings.isNotEmpty() }
        RxEventBus.getInstance().unRegister("NewSensorActivationTest")
        assertEquals(104.0, readings.first().reading?.currentGlucose)
    }
}
