/*
 * Shows the sensor usage report: the total count of real-time glucose views, the rounded average
 * per day and the percent of time the sensor was active. The chart-loading base class inflates the
 * layout from getLayoutRes, loads historic and real-time data over a local range, and passes the
 * result to onChartDataLoaded. That method either fills the report views and shows the chart, or
 * hides them and shows the not-enough-data message.
 */
package com.renlalio.trident.app.ui.stats.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlalio.trident.app.stats.ChartLoadingFragment
import com.renlalio.trident.app.stats.RangeType
import com.renlalio.trident.app.ui.stats.StatsData
import com.renlalio.trident.app.ui.stats.StatsDataSource
import com.freestylelibre3.app.es.R
import calculator.CurrentGlucoseViewsCalculator
import calculator.DefaultCurrentGlucoseViewsCalculator
import calculator.DefaultSensorActivePercentTimeCalculator
import calculator.SensorActivePercentTimeCalculator
import databinding.FragmentStatsSensorUsageBinding
import kotlin.math.roundToInt

/**
 * Both calculators have defaults, so Kotlin also generates a no-argument constructor, which the
 * system needs to recreate the fragment; tests can pass other calculators.
 */
class SensorUsageFragment(
    private val currentGlucoseViewsCalculator: CurrentGlucoseViewsCalculator = DefaultCurrentGlucoseViewsCalculator(),
    private val sensorActivePercentTimeCalculator: SensorActivePercentTimeCalculator = DefaultSensorActivePercentTimeCalculator(),
) : ChartLoadingFragment(
    StatsDataSource.HISTORIC_AND_REALTIME_SENSOR_USAGE,
    RangeType.LOCAL
) {
    private var fragmentSensorUsageBinding: FragmentStatsSensorUsageBinding? = null

    companion object {
        fun createDefault(): SensorUsageFragment = SensorUsageFragment()
    }

    private fun setSensorActivePercentText(value: Int) {
        fragmentSensorUsageBinding?.percentageTimeSensorIsActive?.text =
            value.toString()
    }

    private fun updateViewCounts(realTimeGlucoseReadingsViewCount: Int, daysTime: Int) {
        // Counts below 1 give 0 without dividing. Otherwise the float quotient is rounded, for
        // example 45 views over 14 days gives 3.21, shown as 3.
        val averagePerDayCount = if (realTimeGlucoseReadingsViewCount < 1)
            0
        else
            (realTimeGlucoseReadingsViewCount.toFloat() / daysTime).roundToInt()

        fragmentSensorUsageBinding?.totalViews?.text =
            realTimeGlucoseReadingsViewCount.toString()
        fragmentSensorUsageBinding?.averageViewsPerDay?.text =
            averagePerDayCount.toString()
    }

    override fun onChartDataLoaded(statsData: StatsData?) {
        // A null or empty result takes the no-data branch.
        if (statsData != null && !statsData.isEmpty) {
            val realTimeGlucoseReadingsViewCount = statsData.realTimeGlucoseReadingsViewCount
            updateViewCounts(
                realTimeGlucoseReadingsViewCount = realTimeGlucoseReadingsViewCount.toInt(),
                daysTime = statsData.chartTime.daysToLoad.days
            )
            setSensorActivePercentText(
                value = sensorActivePercentTimeCalculator.calculate(
                    sensorReadings = statsData.historicGlucoseReadings,
                    days = statsData.chartTime.daysToLoad.days
                )
            )
            notEnoughData?.visibility = View.INVISIBLE
            fragmentSensorUsageBinding?.SensorUsageReportViewsGroup?.visibility = View.VISIBLE
            // The days-of-data label is hidden in both branches; the non-null assertion throws if
            // the base class has not set it.
            daysOfData!!.visibility = View.INVISIBLE
            showChart(chartTime = statsData.chartTime)
        } else {
            fragmentSensorUsageBinding?.SensorUsageReportViewsGroup?.visibility = View.INVISIBLE
            notEnoughData?.visibility = View.VISIBLE
            daysOfData!!.visibility = View.INVISIBLE
            showNoData()
        }
    }

    override fun getLayoutRes() = R.layout.fragment_stats_sensor_usage

    override fun getTitleRes() = R.string.sensor_usage_info_title

    override fun getInfoTitleRes() = R.string.sensor_usage_info_title

    override fun getInfoMessageRes() = R.string.sensor_usage_info_msg

    override fun getIconRes() = R.drawable.ic_sensor_usage

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The layout is bind-ed, not inflated, because the base class already inflated it; the
        // assertion requires a non-null view from the base.
        fragmentSensorUsageBinding = FragmentStatsSensorUsageBinding.bind(view!!)
        return fragmentSensorUsageBinding?.root
    }
}
