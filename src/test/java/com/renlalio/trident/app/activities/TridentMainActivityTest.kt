package com.renlalio.trident.app.activities

import accountserver.AccountServer
import android.os.Build
import app.glucose2.ConfigSource
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.database.managers.AppConfigManager
import compatibility.CompatibilityStatus
import kotlinx.coroutines.runBlocking
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.glucose.SensorStatus
import com.freestylelibre3.app.es.R
import com.google.android.material.navigation.NavigationView
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.database.managers.SensorEventManager
import com.renlalio.trident.app.entities.SensorEntity
import java.util.Date
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import startup.StartUpManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The licence stand-in always refuses, so these start behind the splash, where its licensed hand-over would. */
@RunWith(RobolectricTestRunner::class)
class TridentMainActivityTest {
    private val server = LabelingServer()

    @Before
    fun firstRunWithTheLabelingServer() {
        AppLauncher.firstRun(server.start())
    }

    @After
    fun stopServer() = server.stop()

    private fun start(): TridentMainActivity {
        return AppLauncher.openMain()
    }

    private fun destination(activity: TridentMainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    private fun menuItem(activity: TridentMainActivity, id: Int) =
        activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id)

    @Test
    fun firstRunShowsTheWelcomeScreenWithGetStartedAndSignIn() {
        val activity = start()

        assertEquals(R.id.welcomeFragment, destination(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnGetStartedNow).visibility)
        assertTrue(activity.findViewById<View>(R.id.btnAppTourSignIn).hasOnClickListeners())
    }

    @Test
    fun getStartedLeadsToTheCountryConfirmation() {
        AppConfigManager.upsert(AppConfigConstKeys.UserSettingsKeys.CompatibilityCheck.toString(), 0, "false", ConfigSource.RUNTIME)
        val activity = start()

        activity.findViewById<View>(R.id.btnGetStartedNow).performClick()
        AppLauncher.settle { destination(activity) == R.id.confirmCountryFragment }

        assertEquals(R.id.confirmCountryFragment, destination(activity))
    }

    @Test
    fun signInLeadsToTheLoginScreen() {
        val activity = start()

        activity.findViewById<View>(R.id.btnAppTourSignIn).performClick()
        AppLauncher.settle { destination(activity) == R.id.loginFragment }

        assertEquals(R.id.loginFragment, destination(activity))
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        AppLauncher.agreementsCached()
        val activity = start()
        val screens = mapOf(
            R.id.navigation_item_settings to R.id.settingsFragment,
            R.id.navigation_item_reminders to R.id.remindersFragment,
            R.id.navigation_item_alarms to R.id.firstTimeAlarmsTutorialFragment,
            R.id.navigation_item_help to R.id.helpMenuFragment,
            R.id.navigation_item_about to R.id.aboutFragment,
            R.id.navigation_item_start_new_sensor to R.id.newSensorApplyFragment,
        )

        for ((item, screen) in screens) {
            activity.onNavigationItemSelected(menuItem(activity, item))
            AppLauncher.settle { destination(activity) == screen }
            assertEquals(activity.resources.getResourceEntryName(item), screen, destination(activity))
        }
    }

    @Test
    fun connectedAppsWithoutAnAccountLeadsToAccountCreation() {
        val activity = start()

        activity.onNavigationItemSelected(menuItem(activity, R.id.navigation_item_share))
        AppLauncher.settle { destination(activity) == R.id.createAnAccountFragment }

        assertEquals(R.id.createAnAccountFragment, destination(activity))
    }

    @Test
    fun startNewSensorWithAnActiveSensorAsksBeforeLeaving() {
        val sensor = SensorEntityManager.copySensor(SensorEntity(serialNumber = "ACTIVE001"))
        SensorEventManager.createSensorEvent(sensor, 1, Date(), SensorStatus.WARMINGUP, 0.0)
        val activity = start()

        activity.onNavigationItemSelected(menuItem(activity, R.id.navigation_item_start_new_sensor))

        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(activity.getString(R.string.error_sensor_not_active_msg),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(R.id.welcomeFragment, destination(activity))
    }

    @Test
    fun getStartedShowsTheVerdictForAPhoneTheAccountServerMarksIncompatible() {
        val accountServer = AccountServer()
        server.setVariable("accountServer", accountServer.start())
        accountServer.rate(Build.MANUFACTURER, Build.MODEL, CompatibilityStatus.INCOMPATIBLE.value, 200)
        runBlocking { AppConfigSetup.loadConfig(RuntimeEnvironment.getApplication(), false) }
        AppConfigManager.upsert(AppConfigConstKeys.UserSettingsKeys.CompatibilityCheck.toString(), 0, "true", ConfigSource.RUNTIME)
        val activity = start()

        activity.findViewById<View>(R.id.btnGetStartedNow).performClick()
        val verdict = { activity.findViewById<TextView>(R.id.txtCompatibilityGoodBad)?.text?.toString() }
        AppLauncher.settle { verdict() == activity.getString(R.string.compatibility_blocked_generic) }

        assertEquals(R.id.osCompatibilityFragment, destination(activity))
        assertEquals(activity.getString(R.string.compatibility_blocked_generic), verdict())
        accountServer.stop()
    }

    @Test
    fun anUnreachableLabelingServerOnAFirstRunShowsTheNetworkError() {
        AppConfig.clearAllConfiguration() // as in a fresh process, nothing is cached
        server.stop()
        val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()
        AppLauncher.settle { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.defaultNetworkErrorMessage),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun theSystemConfigurationIsReadAfreshOnceTheFirstRunHasLoadedIt() {
        // A fresh process: nothing cached, and the first read, before the download, finds an empty configuration
        AppConfig.clearAllConfiguration()
        AppConfig.retrieveSystemConfiguration(true)
        val activity = start()

        activity.onNavigationItemSelected(menuItem(activity, R.id.navigation_item_about))
        AppLauncher.settle { destination(activity) == R.id.aboutFragment }

        assertEquals("REG-0000-SAMPLE", activity.findViewById<TextView>(R.id.registrationNumberValue).text.toString())
    }

    @Test
    fun maskedModeKeepsOrderSensorsHiddenWhenTheDrawerOpens() {
        AppConfig.clearAllConfiguration() // as in a fresh process, so the first run loads the order-sensors address
        val activity = start()
        AppConfigManager.upsert(AppConfigConstKeys.UserSettingsKeys.MaskedMode.toString(), 0, "true", ConfigSource.RUNTIME)
        activity.onNavigationItemSelected(menuItem(activity, R.id.navigation_item_settings))
        AppLauncher.settle { destination(activity) == R.id.settingsFragment }

        activity.findViewById<View>(R.id.navigationIconImageView).performClick()
        val orderSensors = menuItem(activity, R.id.navigation_item_order_sensor)
        AppLauncher.settle { orderSensors.isVisible }

        assertFalse(orderSensors.isVisible)
    }

    @Test
    fun aStartWithAnotherAppVersionGoesThroughTheUpgradeAndKeepsTheLastStep() {
        start()
        val app = RuntimeEnvironment.getApplication()
        // The host installs a new version and starts the app again
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0"
        app.onCreate()

        assertEquals(StartUpManager.Destination.AppUpgrade, StartUpManager.getDestination())
        assertEquals(StartUpManager.Destination.LandingScreen, StartUpManager.getLastDestination())
    }
}
