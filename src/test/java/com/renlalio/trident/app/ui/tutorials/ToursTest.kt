package com.renlalio.trident.app.ui.tutorials

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.glucose2.GlucoseSettingsProvider
import app.units2.CarbUnit
import app.units2.GlucoseUnit
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.alarms.model.UpdateAgreements
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.database.managers.AlarmConfigManager
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.util.NavigationHelper
import kotlinx.coroutines.runBlocking
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import startup.StartUpManager

/** The onboarding tours, behind the splash's licence check. */
@RunWith(RobolectricTestRunner::class)
class ToursTest {
    private val server = LabelingServer()
    private lateinit var activity: TridentMainActivity

    @Before
    fun firstRunWithTheLabelingServer() {
        AppLauncher.firstRun(server.start())
    }

    @After
    fun stopServer() = server.stop()

    private fun start() {
        activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()
        AppLauncher.settle { activity.findViewById<View>(R.id.btnGetStartedNow) != null }
    }

    private fun destination() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    private fun destinationGraph() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.parent!!.id

    private fun click(view: Int, next: Int) {
        activity.findViewById<View>(view).performClick()
        AppLauncher.settle { destination() == next && activity.findViewById<View>(R.id.btnNext) != null }
        assertEquals(activity.resources.getResourceEntryName(next), next, destination())
    }

    /** Accepts the phone warnings, the last agreement, as a user going on without an account. */
    private fun unitTourAfterTheAgreements(unitOfMeasure: String, tourScreen: Int) {
        runBlocking { AppConfigSetup.loadConfig(RuntimeEnvironment.getApplication(), false) }
        AppConfig.loadConfigRuntime(AppConfigConstKeys.UserSettingsKeys.UnitOfMeasure.toString(), unitOfMeasure)
        start()
        LibreAccountManager.setAccountlessRequested(true)
        NavigationHelper.navigateToAgreementsGraph(activity.defaultNavigator, "phoneWarningsNoticeAcceptanceFragment")
        AppLauncher.settle { activity.findViewById<View>(R.id.btnPhoneWarningsNext)?.isEnabled == true }
        click(R.id.btnPhoneWarningsNext, tourScreen)
    }

    @Test
    fun unitTourLetsTheUserPickTheGlucoseUnitThenServings() {
        unitTourAfterTheAgreements(SettingsManager.UOM_CONFIG_VALUE_BOTH, R.id.selectUnitOfMeasurementTourFragment)
        val next = activity.findViewById<Button>(R.id.btnUnitMeasurementNext)
        assertEquals(false, next.isEnabled)

        activity.findViewById<View>(R.id.mmolPerLiter).performClick()
        next.performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(true, dialog.findViewById<TextView>(android.R.id.message)!!.text.contains(activity.getString(R.string.mmol)))
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppLauncher.settle { destination() == R.id.carbohydratesTourFragment }
        assertEquals(R.id.carbohydratesTourFragment, destination())
        assertEquals(GlucoseUnit.MMOL_PER_LITER, SettingsManager.glucoseUnit)
        assertEquals(GlucoseUnit.MMOL_PER_LITER, GlucoseSettingsProvider.glucoseUnit)

        activity.findViewById<View>(R.id.servings).performClick()
        activity.findViewById<SeekBar>(R.id.servingSizeBar).progress = 10
        click(R.id.btnNext, R.id.welcomeTutorialFragment)

        assertEquals(CarbUnit.SERVINGS, SettingsManager.carbUnit)
        assertEquals(15f, SettingsManager.servingSize)
    }

    @Test
    fun whereTheCountryFixesTheUnitTheTourShowsItThenAsksForGrams() {
        unitTourAfterTheAgreements(SettingsManager.MG_PER_DECILITER_CONFIG_VALUE, R.id.fixedUnitOfMeasurementTourFragment)
        AppLauncher.settle { activity.findViewById<TextView>(R.id.txtUnits).text.isNotEmpty() }
        assertEquals(activity.getString(R.string.mgdl), activity.findViewById<TextView>(R.id.txtUnits).text.toString())

        click(R.id.btnUnitMeasurementNext, R.id.carbohydratesTourFragment)
        activity.findViewById<View>(R.id.grams).performClick()
        click(R.id.btnNext, R.id.welcomeTutorialFragment)

        assertEquals(CarbUnit.GRAMS, SettingsManager.carbUnit)
    }

    @Test
    fun glucoseReadingTourWalksItsPagesInOrderToItsEndAndIsNotShownAgain() {
        start()
        AlarmConfigManager.deleteAll()
        NavigationHelper.navigateToTutorialAppTour(activity.defaultNavigator, "WELCOME_TUTORIAL_FRAGMENT")
        AppLauncher.settle { destination() == R.id.welcomeTutorialFragment }

        click(R.id.btnGetStarted, R.id.glucoseReadingWelcomeTutorialFragment)
        click(R.id.btnNext, R.id.myGlucoseTutorialFragment)
        click(R.id.btnNext, R.id.glucoseBGColorTutorialFragment)
        click(R.id.btnNext, R.id.trendArrowTutorialFragment)
        activity.findViewById<View>(R.id.btnNext).performClick()
        AppLauncher.settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The tour's last page asks for the app's permission settings; the user comes back from them.
        val settings = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        AppLauncher.settle { destinationGraph() != R.id.tutorial_apptour_graph }

        // The tour hands over to the start-up flow's next step, which no longer names the tour.
        assertEquals(false, destinationGraph() == R.id.tutorial_apptour_graph)
        assertNotEquals(StartUpManager.Destination.NavigateTutorialGlucoseReading, StartUpManager.getDestination())
        activity.onBackPressed()
        AppLauncher.settle { false }
        assertEquals(false, destinationGraph() == R.id.tutorial_apptour_graph)
    }

    @Test
    fun withAnAlarmOnTheAlarmsTourFollowsTheGlucoseTourThroughDoNotDisturb() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        runBlocking { AppConfigSetup.loadConfig(app, false) }
        start()
        NavigationHelper.navigateToTutorialAppTour(activity.defaultNavigator, "WELCOME_TUTORIAL_FRAGMENT")
        AppLauncher.settle { destination() == R.id.welcomeTutorialFragment }
        click(R.id.btnGetStarted, R.id.glucoseReadingWelcomeTutorialFragment)
        click(R.id.btnNext, R.id.myGlucoseTutorialFragment)
        click(R.id.btnNext, R.id.glucoseBGColorTutorialFragment)
        click(R.id.btnNext, R.id.trendArrowTutorialFragment)

        click(R.id.btnNext, R.id.alarmsTutorialFragment)
        click(R.id.btnNext, R.id.headphoneAwareTutorialFragment)
        click(R.id.btnNext, R.id.phoneSettingsTutorialFragment)
        activity.findViewById<View>(R.id.btnNext).performClick()
        // Battery optimisation is on, so the app's settings open; the user comes back from them.
        AppLauncher.settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        AppLauncher.settle { destination() == R.id.doNotDisturbFragment && !UpdateAgreements.isInProgress }
        // The tour hands over to the screen the start-up flow starts on, once the app's agreements check is done
        // (that screen may then move on by itself, e.g. the apply screen to an agreement update).
        val startScreen = StartupViewModel().getStartFragmentName()
        val handedTo = mutableListOf<Int>()
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
            .addOnDestinationChangedListener { _, destination, _ -> handedTo += destination.id }
        handedTo.clear()
        activity.findViewById<View>(R.id.btnNext).performClick()
        val reached = { handedTo.map { activity.resources.getResourceEntryName(it) } }
        AppLauncher.settle { startScreen in reached() }

        // Through the sensor graph's entry point, which forwards to the screen it is handed.
        assertEquals(listOf("newSensorEntryPointFragment", startScreen), reached().take(2))
        // The apply screen's agreements check runs in the background; it ends before the next test starts.
        AppLauncher.settle { UpdateAgreements.isInProgress }
        AppLauncher.settle { !UpdateAgreements.isInProgress }
    }
}
