package com.renlalio.trident.app.ui.help

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import androidx.navigation.fragment.NavHostFragment
import app.glucose2.ConfigSource
import app.units2.GlucoseUnit
import com.freestylelibre3.app.es.R
import com.google.android.material.navigation.NavigationView
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.entities.AppConfigEntity
import com.renlalio.trident.app.database.managers.AppEventManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.sendTroubleshootingDataService.SendTroubleshootingDataService
import com.renlalio.trident.app.ui.help.view.HelpMenuFragment
import com.renlalio.trident.app.ui.help.viewModel.EventLogViewModel
import com.renlalio.trident.app.ui.help.viewModel.HelpViewModel2
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import io.realm.Realm
import java.io.File
import java.net.URI
import java.util.Date
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import labelingserver.LabelingServer
import model.TroubleshootingUploadRequest
import network.NetworkModule
import onestepserver.OneStepServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The licence stand-in always refuses, so these start behind the splash, after the app configuration it loads, where its licensed hand-over would. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {
    private val server = LabelingServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun configuredAppWithTheLabelingServer() {
        AppLauncher.firstRun(server.start())
        runBlocking { AppConfigSetup.loadConfig(app, false) }
    }

    @After
    fun stopServer() = server.stop()

    private fun start(item: Int): TridentMainActivity {
        val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
        AppLauncher.settle { false }
        return activity
    }

    private fun navHost(activity: TridentMainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    private fun destination(activity: TridentMainActivity) = navHost(activity).navController.currentDestination!!.id

    private fun openHelpItem(activity: TridentMainActivity, actionId: Int) {
        val menu = navHost(activity).childFragmentManager.primaryNavigationFragment as HelpMenuFragment
        menu.onHelpItemClick(HelpViewModel2(app).uiModel.indexOfFirst { it.actionId == actionId })
    }

    private fun served(path: String) =
        javaClass.classLoader!!.getResource("labelingserver/files/Android/$path")!!.readText()

    @Test
    fun helpMenuOpensEachDocumentFromTheLabelingServer() {
        runBlocking {
            for (agreement in listOf("terms_of_use", "phone_warnings")) {
                ServiceDirectory.INSTANCE.labelingService.getLatestAgreementAndCacheIt(app.getString(R.string.appLocale), agreement)
            }
        }
        val activity = start(R.id.navigation_item_help)
        val documents = mapOf(
            R.id.action_helpFragment_to_userManualFragment to "Manual/manual_mg.html",
            R.id.action_helpFragment_to_quickStartGuide to "Labeling/quick_start_guide.html",
            R.id.action_helpFragment_to_quickReferenceGuide to "Labeling/quick_reference_guide.html",
            R.id.action_helpFragment_to_productInsert to "Labeling/product_insert.html",
            R.id.action_helpFragment_to_safetyInformation to "Labeling/safety_information.html",
            R.id.action_helpFragment_to_TermsOfUseFragment to "Agreement/terms_of_use.html",
            R.id.action_helpFragment_to_PrivacyNoticeFragment to "Agreement/privacy_notice.html",
            R.id.action_helpFragment_to_PhoneWarningsNoticeFragment to "Agreement/phone_warnings.html",
            R.id.action_helpFragment_to_HipaaAuthorizationFragment to "Agreement/hipaa.html",
        )

        for ((action, document) in documents) {
            openHelpItem(activity, action)
            val url = {
                (activity.findViewById<WebView>(R.id.abbottWebView) ?: activity.findViewById(R.id.webview))
                    ?.let { shadowOf(it).lastLoadedUrl }
            }
            AppLauncher.settle { url() != null }
            assertEquals(document, served(document), File(url()!!.removePrefix("file://")).readText())
            navHost(activity).navController.popBackStack()
            AppLauncher.settle { destination(activity) == R.id.helpMenuFragment }
        }
    }

    @Test
    fun helpMenuOpensTheScanSensorTutorial() {
        val activity = start(R.id.navigation_item_help)

        openHelpItem(activity, R.id.action_helpFragment_to_startSensorTutorialFragment)
        val pager = { activity.findViewById<ViewPager>(R.id.startSensorViewPager) }
        AppLauncher.settle { pager()?.findViewById<TextView>(R.id.tutorialStepText) != null }

        assertEquals(3, pager().adapter!!.count)
        assertEquals(activity.getString(R.string.scanSensorTextStep1Android),
            pager().getChildAt(0).findViewById<TextView>(R.id.tutorialStepText).text.toString())
    }

    @Test
    fun helpMenuOpensTheGlucoseReadingTutorialWithItsPagesInOrder() {
        LibreAccountManager.resetSensorSession()
        val activity = start(R.id.navigation_item_help)

        openHelpItem(activity, R.id.action_helpFragment_to_GlucoseReadingTutorialFragment)
        val pager = { activity.findViewById<ViewPager2>(R.id.glucoseReadingViewPager) }
        AppLauncher.settle { pager()?.findViewById<TextView>(R.id.readingStepTitle) != null }

        assertEquals(4, pager().adapter!!.itemCount)
        assertEquals(activity.getString(R.string.continuousReadingsTitle),
            pager().findViewById<TextView>(R.id.readingStepTitle).text.toString())
    }

    private fun storeEvent(message: String, at: Long) =
        AppEventManager.addBlocking(1, Date(at), "UTC", message, "", true, 0)

    @Test
    fun eventLogListsTheStoredEventsNewestFirst() {
        storeEvent("older event", 1_000_000L)
        storeEvent("newer event", 2_000_000L)
        val activity = start(R.id.navigation_item_help)

        openHelpItem(activity, R.id.action_helpFragment_to_EventLogFragment)
        val list = { activity.findViewById<RecyclerView>(R.id.eventLogRecyclerView) }
        AppLauncher.settle { list()?.findViewHolderForAdapterPosition(1) != null }

        val bodies = (0..1).map { list().findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.eventBody).text.toString() }
        assertEquals(listOf("newer event", "older event"), bodies)
    }

    @Test
    fun troubleshootingDataIsZippedAndUploadedForTheCaseOnlyWithAMatchingAccessCode() {
        val oneStep = OneStepServer()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(NetworkModule.ONE_STEP_SERVER_URL_SETTING, oneStep.start()).commit()
        oneStep.openCase("00012345", "K7Q2MX46")
        storeEvent("event for support", 1_000_000L)
        val activity = start(R.id.navigation_item_help)
        openHelpItem(activity, R.id.action_helpFragment_to_EventLogFragment)
        AppLauncher.settle { activity.findViewById<Button>(R.id.btnTroubleshootingData) != null }
        activity.findViewById<Button>(R.id.btnTroubleshootingData).performClick()
        AppLauncher.settle { destination(activity) == R.id.troubleShootingDataOPTInFragment }
        activity.findViewById<Button>(R.id.btnAccept).performClick()
        AppLauncher.settle { destination(activity) == R.id.sendTroubleshootingDataFragment }
        val caseNumber = activity.findViewById<EditText>(R.id.edtCaseNumber)
        val accessCode = activity.findViewById<EditText>(R.id.edtAccessCode)
        val send = activity.findViewById<Button>(R.id.btnSendTroubleshootingData)

        caseNumber.setText("00012345")
        assertFalse(send.isEnabled)
        accessCode.setText("K7Q2MX4A")
        AppLauncher.settle { accessCode.error != null }
        assertFalse(send.isEnabled)
        assertEquals(activity.getString(R.string.logUploadErrorTypo), accessCode.error.toString())
        accessCode.setText("K7Q2MX46")
        assertTrue(send.isEnabled)
        send.performClick()

        runQueuedUpload(Intent().putExtra("case_number", "00012345").putExtra("verification_code", "K7Q2MX46"))
        val zipped = ZipInputStream(oneStep.uploads["00012345"]!!.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.reader().readText() }
        }
        assertTrue(zipped.keys.toString(), zipped["AppEventEntity.csv"]!!.contains("event for support"))
        oneStep.stop()
    }

    /** JobScheduler runs no jobs under Robolectric: the service does the queued work here. */
    private fun runQueuedUpload(work: Intent) {
        val service = Robolectric.buildService(SendTroubleshootingDataService::class.java).create().get()
        SendTroubleshootingDataService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, work)
    }

    @Test
    fun troubleshootingUploadTellsOfAnUnknownCaseAndOffersARetryWhenNoAnswerComes() {
        val oneStep = OneStepServer()
        val url = oneStep.start()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NetworkModule.ONE_STEP_SERVER_URL_SETTING, url).commit()
        val work = Intent().putExtra("case_number", "00012345").putExtra("verification_code", "K7Q2MX46")
        EventLogViewModel(app).sendTroubleshootingData(TroubleshootingUploadRequest("00012345", "K7Q2MX46"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = { notifications.allNotifications.single() }

        runQueuedUpload(work)
        assertEquals(app.getString(R.string.logUploadInvalidCase), shown().extras.getString(Notification.EXTRA_TEXT))
        oneStep.stop()
        runQueuedUpload(work)
        assertEquals(app.getString(R.string.logUploadFailed), shown().extras.getString(Notification.EXTRA_TEXT))

        oneStep.start(URI(url).port)
        oneStep.openCase("00012345", "K7Q2MX46")
        val jobs = app.getSystemService(JobScheduler::class.java).apply { cancelAll() }
        val retry = shown().actions.single().actionIntent
        retry.send()
        AppLauncher.settle { notifications.allNotifications.isEmpty() }
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(1, jobs.allPendingJobs.size)
        runQueuedUpload(shadowOf(retry).savedIntent)
        assertTrue(oneStep.uploads.containsKey("00012345"))
        oneStep.stop()
    }

    @Test
    fun usersManualIsTheOneForTheUnitTheUserChose() {
        AppConfig.loadConfigRuntime(AppConfigConstKeys.UserSettingsKeys.UnitOfMeasure.toString(), SettingsManager.UOM_CONFIG_VALUE_BOTH)
        SettingsManager.setGlucoseUnit(GlucoseUnit.MMOL_PER_LITER)
        val activity = start(R.id.navigation_item_help)

        openHelpItem(activity, R.id.action_helpFragment_to_userManualFragment)
        val url = { activity.findViewById<WebView>(R.id.abbottWebView)?.let { shadowOf(it).lastLoadedUrl } }
        AppLauncher.settle { url() != null }
        assertEquals(served("Manual/manual_mmol.html"), File(url()!!.removePrefix("file://")).readText())

        // An app update leaves the manual of the same version behind in the old app version's folder
        app.filesDir.walk().filter { it.name == "manual" }.toList().forEach { it.deleteRecursively() }
        navHost(activity).navController.popBackStack()
        AppLauncher.settle { destination(activity) == R.id.helpMenuFragment }
        openHelpItem(activity, R.id.action_helpFragment_to_userManualFragment)
        AppLauncher.settle { url() != null }
        assertEquals(served("Manual/manual_mmol.html"), File(url()!!.removePrefix("file://")).readText())
    }

    @Test
    fun aUsersManualWhoseVersionTheServerDoesNotHaveIsShownAndAnUnreachableServerShowsTheErrorDialog() {
        val key = AppConfigConstKeys.SystemConfigKeys.AssetListJson.toString()
        AppConfigManager.upsert(key, 0, AppConfigManager.findByName(key)!!.configValue.replace("manual_mg_version", "missing_version"), ConfigSource.RUNTIME)
        val activity = start(R.id.navigation_item_help)

        openHelpItem(activity, R.id.action_helpFragment_to_userManualFragment)
        val url = { activity.findViewById<WebView>(R.id.abbottWebView)?.let { shadowOf(it).lastLoadedUrl } }
        AppLauncher.settle { url() != null }
        assertEquals(served("Manual/manual_mg.html"), File(url()!!.removePrefix("file://")).readText())

        app.filesDir.walk().filter { it.name == "manual" }.toList().forEach { it.deleteRecursively() }
        server.stop()
        navHost(activity).navController.popBackStack()
        AppLauncher.settle { destination(activity) == R.id.helpMenuFragment }
        openHelpItem(activity, R.id.action_helpFragment_to_userManualFragment)
        AppLauncher.settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.defaultNetworkErrorMessage), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun compatibleSensorsShowsTheConfiguredPageOrTheErrorWithoutIt() {
        val key = AppConfigConstKeys.UserSettingsKeys.CompatibleSensorUrl.toString()
        val url = AppConfigManager.findByName(key)!!.configValue
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.where(AppConfigEntity::class.java).equalTo("configName", key).findAll().deleteAllFromRealm() }
        }
        val activity = start(R.id.navigation_item_help)

        openHelpItem(activity, R.id.action_helpFragment_to_CompatibleSensorsFragment)
        AppLauncher.settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Error reading local build configuration", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.dismiss()

        AppConfigManager.upsert(key, 0, url, ConfigSource.RUNTIME)
        navHost(activity).navController.popBackStack()
        AppLauncher.settle { destination(activity) == R.id.helpMenuFragment }
        openHelpItem(activity, R.id.action_helpFragment_to_CompatibleSensorsFragment)
        val page = { activity.findViewById<WebView>(R.id.abbottWebView)?.let { shadowOf(it) } }
        AppLauncher.settle { page()?.lastLoadedUrl != null }
        assertEquals(url, page()!!.lastLoadedUrl)
        assertEquals(app.getString(R.string.appLocale), page()!!.lastAdditionalHttpHeaders["Accept-Language"])
    }

    @Test
    fun orderSensorsOpensTheConfiguredShopInABrowserOrSaysNoneCan() {
        val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()
        val order = activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_order_sensor)
        // Opening the drawer (as a screen's menu button does) refreshes the order link from the configuration.
        activity.tridentMainViewModel.shouldToggleDrawer()
        AppLauncher.settle { order.isVisible }

        activity.onNavigationItemSelected(order)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(AppConfigManager.findByName(AppConfigConstKeys.UserSettingsKeys.OrderSensorsUrl.toString())!!.configValue,
            browser.dataString)

        shadowOf(app).checkActivities(true)
        activity.onNavigationItemSelected(order)
        assertEquals("Unable to handle this request , Please install a web browser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutShowsTheVersionThePhoneAndTheLastSensors() {
        SensorEntityManager.copySensor(SensorEntity(serialNumber = "ABOUT0001"))
        val activity = start(R.id.navigation_item_about)
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }

        assertEquals("3.6.3.11602", text(R.id.softwareFullVersion))
        assertEquals("${Build.MODEL} (${Build.MANUFACTURER})", text(R.id.phoneModel))
        assertTrue(text(R.id.last3sensors), text(R.id.last3sensors).startsWith("ABOUT0001\n"))
    }
}
