package com.renlalio.trident.app.ui.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.stats.ChartLoadingFragment
import com.renlalio.trident.app.stats.RangeType
import com.renlalio.trident.app.views.charts.ChartData
import com.renlalio.trident.app.views.charts.LLLineChartView
import java.util.Calendar

/**
 * Daily graph report: the glucose of the latest day of the period that has readings, over its 24
 * hours.
 */
class DailySummaryFragment : ChartLoadingFragment(StatsDataSource.HISTORIC_ONLY, RangeType.LOCAL) {
    private var glucoseChart: LLLineChartView? = null

    override fun getLayoutRes() = R.layout.fragment_stats_glucose_chart

    override fun getTitleRes() = R.string.navigation_drawer_daily_graph

    override fun getInfoTitleRes() = R.string.daily_graph_info_title

    override fun getInfoMessageRes() = R.string.daily_graph_info_msg

    override fun getIconRes() = R.drawable.ic_dailypatterns

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        glucoseChart = view!!.findViewById(R.id.glucose_line_chart)
        return view
    }

    override fun renderData(data: StatsData) {
        super.renderData(data)
        val calendar = Calendar.getInstance()
        val latestDay = data.historicGlucoseReadings.maxByOrNull { it.timestampUTC }?.let {
            calendar.time = it.timestampUTC
            calendar.get(Calendar.DAY_OF_YEAR)
        }
        glucoseChart?.points = data.historicGlucoseReadings.sortedBy { it.timestampUTC }.mapNotNull {
            calendar.time = it.timestampUTC
            if (calendar.get(Calendar.DAY_OF_YEAR) != latestDay) null
            else ChartData(calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60f, it.historicGlucose.toFloat())
        }
    }

    companion object {
        fun newInstance() = DailySummaryFragment()
    }
}
