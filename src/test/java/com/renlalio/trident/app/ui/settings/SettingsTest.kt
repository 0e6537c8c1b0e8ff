package com.renlalio.trident.app.ui.settings

import android.view.View
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.glucose2.GlucoseSettingsProvider
import app.units2.CarbUnit
import app.units2.GlucoseUnit
import com.freestylelibre3.app.es.R
import com.google.android.material.navigation.NavigationView
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.widgets.NonWrappingNumberPicker
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings screens opened from the drawer, behind the splash's licence check. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = LabelingServer()
    private lateinit var activity: TridentMainActivity

    @Before
    fun openSettings() {
        AppLauncher.firstRun(server.start())
        AppConfig.loadConfigRuntime(AppConfigConstKeys.UserSettingsKeys.UserThresholds.toString(), "true")
        activity = AppLauncher.openMain()
        SettingsManager.setGlucoseUnit(GlucoseUnit.MG_PER_DECILITER)
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_settings))
        AppLauncher.settle { destination() == R.id.settingsFragment }
    }

    @After
    fun stopServer() = server.stop()

    private fun destination() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    private fun open(view: Int, screen: Int) {
        activity.findViewById<View>(view).performClick()
        AppLauncher.settle { destination() == screen && activity.findViewById<NonWrappingNumberPicker?>(R.id.reportRangeHigh)?.displayedValues != null }
    }

    private fun picker(id: Int) = activity.findViewById<NonWrappingNumberPicker>(id)

    /** Turns the picker as a user would: the new value, then its change listener. */
    private fun turn(id: Int, value: Int) {
        val picker = picker(id)
        val old = picker.value
        picker.value = value
        shadowOf(picker).onValueChangeListener?.onValueChange(picker, old, picker.value)
    }

    private fun save(button: Int) {
        activity.findViewById<View>(button).performClick()
        AppLauncher.settle { destination() == R.id.settingsFragment }
    }

    @Test
    fun targetRangeIsChangedAndKept() {
        open(R.id.reportSettingsLayout, R.id.reportSettingsFragment)
        turn(R.id.reportRangeLow, 10)
        turn(R.id.reportRangeHigh, 99)

        save(R.id.btnReportSettingsSave)
        AppLauncher.settle { activity.findViewById<TextView>(R.id.txtTargetGlucoseRange).text.isNotEmpty() }

        assertEquals(80, GlucoseSettingsProvider.getTargetLow())
        assertEquals(170, GlucoseSettingsProvider.getTargetHigh())
        assertEquals("80 - 170 mg/dL", activity.findViewById<TextView>(R.id.txtTargetGlucoseRange).text.toString())
    }

    @Test
    fun lowEndAtOrAboveTheHighEndOrPastItsLimitIsRefused() {
        open(R.id.reportSettingsLayout, R.id.reportSettingsFragment)
        turn(R.id.reportRangeHigh, 20)
        turn(R.id.reportRangeLow, 500)

        save(R.id.btnReportSettingsSave)

        assertEquals(179, GlucoseSettingsProvider.getTargetLow())
        assertEquals(180, GlucoseSettingsProvider.getTargetHigh())
    }

    @Test
    fun carbohydrateUnitAndReportingLimitsAreChangedAndKept() {
        activity.findViewById<View>(R.id.carbohydrateUnitsLayout).performClick()
        AppLauncher.settle { destination() == R.id.carbohydratesSettingsFragment }
        activity.findViewById<RadioButton>(R.id.servings).performClick()
        activity.findViewById<SeekBar>(R.id.servingSizeBar).progress = 4
        save(R.id.btnSaveCarbohydrates)

        assertEquals(CarbUnit.SERVINGS, SettingsManager.carbUnit)
        assertEquals(12f, SettingsManager.servingSize)
        assertEquals(activity.getString(R.string.servingsWithGramsEquivalent, 12f),
            activity.findViewById<TextView>(R.id.txtCarbohydratesValues).text.toString())

        open(R.id.reportSettingsLayout, R.id.reportSettingsFragment)
        activity.findViewById<View>(R.id.btnOpenReportingLimit).performClick()
        AppLauncher.settle { destination() == R.id.reportingLimitFragment && picker(R.id.reportRangeHigh).maxValue > 0 }
        turn(R.id.reportRangeLow, 2)
        turn(R.id.reportRangeHigh, 10)
        activity.findViewById<View>(R.id.btnReportSettingsSave).performClick()
        AppLauncher.settle { destination() == R.id.reportSettingsFragment }

        assertEquals(50, GlucoseSettingsProvider.getLowestLimit())
        assertEquals(500, GlucoseSettingsProvider.getHighestLimit())
    }
}
