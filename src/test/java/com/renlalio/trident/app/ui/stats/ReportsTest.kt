package com.renlalio.trident.app.ui.stats

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager.widget.ViewPager
import app.glucose.GlycemicAlarmStatus
import app.glucose.ReadingStatus
import app.glucose2.ConfigSource
import app.glucose2.GlucoseSettingsProvider
import app.glucose2.Trend
import com.freestylelibre3.app.es.R
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.ui.stats.view.AverageGlucoseGraphFragment
import com.renlalio.trident.app.ui.stats.view.GlucoseManagementIndicatorFragment
import com.renlalio.trident.app.ui.stats.view.LowGlucoseGraphFragment
import com.renlalio.trident.app.ui.stats.view.ReportsFragment
import com.renlalio.trident.app.ui.stats.view.SensorUsageFragment
import com.renlalio.trident.app.ui.stats.view.TimeInRangesGraphFragment
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * The reports pager opened from the drawer, over a week of readings stored as the sensor service
 * stores them: one every 15 minutes, in each run of ten one below the target range (60 mg/dL), six
 * in it (120) and three above it (200).
 */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val server = LabelingServer()

    @Before
    fun emptyDatabase() {
        AppLauncher.firstRun(server.start())
    }

    @After
    fun stopServer() = server.stop()

    private fun storeAWeekOfReadings() {
        val now = System.currentTimeMillis()
        val start = Date(now - TimeUnit.DAYS.toMillis(7))
        val sensor = SensorEntityManager.createSensorEntity(0, "REPORTS01", "REPORTS01", 0, 0, 0, "", "", "", start, "",
            60, 20160, 0, 0, 0, 0L, null, 0, 0)
        for (i in 0 until READINGS) {
            val glucose = when (i % 10) { 0 -> 60.0; in 1..6 -> 120.0; else -> 200.0 }
            GlucoseReadingManager.createReading(sensor, 60 + i * 15, Date(now - TimeUnit.MINUTES.toMillis(1L + i * 15)),
                TimeZone.getDefault().id, glucose, glucose, glucose, 0, Trend.NOT_DETERMINED, 0.0, 0, 0, 0, ReadingStatus.INVALID,
                0, 0, 0, 0, GlycemicAlarmStatus.ALARM_NOT_DETERMINED, 0.0, 0, "", 0, false, false, 0, glucose, 0)
        }
    }

    private fun openReport(item: Int): TridentMainActivity {
        val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()
        AppLauncher.settle { activity.findViewById<View>(R.id.btnGetStartedNow) != null }
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
        AppLauncher.settle { activity.findViewById<ViewPager>(R.id.viewPager)?.adapter != null }
        return activity
    }

    private fun reports(activity: TridentMainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.fragments.filterIsInstance<ReportsFragment>().single()

    private inline fun <reified T : Fragment> page(activity: TridentMainActivity): View {
        AppLauncher.settle { reports(activity).childFragmentManager.fragments.any { it is T && it.view != null } }
        return reports(activity).childFragmentManager.fragments.filterIsInstance<T>().single().requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun eachDrawerReportOpensItsPage() {
        val pages = listOf(R.id.navigation_item_daily_patterns, R.id.navigation_item_time_in_ranges, R.id.navigation_item_low_glucose,
            R.id.navigation_item_average_glucose, R.id.navigation_item_daily_graph, R.id.navigation_item_gmi, R.id.navigation_item_sensor_usage)
        for ((index, item) in pages.withIndex()) {
            val activity = openReport(item)
            assertEquals(activity.resources.getResourceEntryName(item), index, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        }
    }

    @Test
    fun timeInRangesShowsThePercentBelowInAndAboveTheTargetRange() {
        storeAWeekOfReadings()
        val chart = page<TimeInRangesGraphFragment>(openReport(R.id.navigation_item_time_in_ranges))
            .findViewById<BarChart>(R.id.bar_graph_column_chart)

        // below 54, 54-69, 70-180 (the target range), 181-250, 251-400, above 400
        assertEquals(listOf(0f, 10f, 60f, 30f, 0f, 0f), chart.barData.dataSets.single().entries.map { it.y })
    }

    @Test
    fun customRangesFollowTheTargetRangeAndStandardRangesDoNot() {
        storeAWeekOfReadings()
        GlucoseSettingsProvider.setTargetLow(80)
        GlucoseSettingsProvider.setTargetHigh(150)
        try {
            val page = page<TimeInRangesGraphFragment>(openReport(R.id.navigation_item_time_in_ranges))
            val chart = page.findViewById<BarChart>(R.id.bar_graph_column_chart)
            // below 54, 54-69, 70-79, 80-150 (the target range), 151-250, 251-400, above 400
            assertEquals(listOf(0f, 10f, 0f, 60f, 30f, 0f, 0f), chart.barData.dataSets.single().entries.map { it.y })

            page.findViewById<View>(R.id.standard_range_select_button).performClick()

            assertEquals(listOf(0f, 10f, 60f, 30f, 0f, 0f), chart.barData.dataSets.single().entries.map { it.y })
        } finally {
            GlucoseSettingsProvider.setTargetLow(GlucoseSettingsProvider.DEFAULT_TARGET_LOW)
            GlucoseSettingsProvider.setTargetHigh(GlucoseSettingsProvider.DEFAULT_TARGET_HIGH)
        }
    }

    @Test
    fun maskedModeListsOnlySensorUsage() {
        AppConfigManager.upsert(AppConfigConstKeys.UserSettingsKeys.MaskedMode.toString(), 0, "true", ConfigSource.RUNTIME)
        val activity = openReport(R.id.navigation_item_sensor_usage)

        assertEquals(1, activity.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        page<SensorUsageFragment>(activity)
    }

    @Test
    fun gmiAndAverageGlucoseShowTheValuesOfTheReadings() {
        storeAWeekOfReadings()
        // mean 138 mg/dL: GMI 3.31 + 0.02392 x 138 = 6.6 %, (6.61 - 2.15) x 10.929 = 49 mmol/mol
        val gmi = page<GlucoseManagementIndicatorFragment>(openReport(R.id.navigation_item_gmi))
        assertEquals("6.6", gmi.text(R.id.gmiPercent))
        assertEquals("49 mmol/mol", gmi.text(R.id.units))

        val average = page<AverageGlucoseGraphFragment>(openReport(R.id.navigation_item_average_glucose))
        assertEquals("Average glucose: 138 mg/dL", average.text(R.id.chart_summary))
    }

    @Test
    fun lowGlucoseEventsShowsTheCountOfEvents() {
        storeAWeekOfReadings()
        val low = page<LowGlucoseGraphFragment>(openReport(R.id.navigation_item_low_glucose))

        // each reading below the range stands alone: readings 0, 10, ... 670
        assertEquals("Low glucose events: 68", low.text(R.id.chart_summary))
    }

    @Test
    fun sensorUsageShowsTheShareOfTimeWithData() {
        storeAWeekOfReadings()
        val usage = page<SensorUsageFragment>(openReport(R.id.navigation_item_sensor_usage))

        // 672 of the week's 2016 five-minute slots
        assertEquals("33", usage.text(R.id.percentageTimeSensorIsActive))
    }

    @Test
    fun choosingFourteenDaysDoublesThePeriod() {
        storeAWeekOfReadings()
        val usage = page<SensorUsageFragment>(openReport(R.id.navigation_item_sensor_usage))

        usage.findViewById<View>(R.id.report_days_14).performClick()
        AppLauncher.settle { usage.text(R.id.percentageTimeSensorIsActive) != "33" }

        assertEquals("17", usage.text(R.id.percentageTimeSensorIsActive))
    }

    @Test
    fun aPeriodWithoutDataShowsNotEnoughData() {
        val gmi = page<GlucoseManagementIndicatorFragment>(openReport(R.id.navigation_item_gmi))

        assertEquals(View.VISIBLE, gmi.findViewById<View>(R.id.not_enough_data).visibility)
        assertEquals(View.INVISIBLE, gmi.findViewById<View>(R.id.percentLayout).visibility)
    }

    @Test
    fun shareSendsTheReportImageUnderItsName() {
        storeAWeekOfReadings()
        val activity = openReport(R.id.navigation_item_gmi)
        val gmi = page<GlucoseManagementIndicatorFragment>(activity)

        gmi.findViewById<View>(R.id.report_share).performClick()

        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(image.toString(), image.lastPathSegment!!.startsWith("Glucose_management_indicator_"))
        assertEquals("Glucose management indicator ${gmi.text(R.id.report_date_range)}", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    private companion object {
        const val READINGS = 672
    }
}
