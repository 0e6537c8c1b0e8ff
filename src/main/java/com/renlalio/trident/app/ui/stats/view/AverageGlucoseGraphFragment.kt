/*
 * Shows an average glucose bar chart as a report page and gives the base report fragment its icon,
 * texts and layout. loadViewModel builds a report config from the time span and the current
 * glucose settings, computes the data and wraps the resulting report model in an Observable.
 * bindViewModel then draws it into the bar chart, fills the summary text and styles the value
 * labels. columnChart is found in onCreateView, and setupChart and bindViewModel dereference it
 * with !!, so that view must exist first.
 */
package com.renlalio.trident.app.ui.stats.view

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import averageglucose.AverageGlucoseViewModel
import averageglucose.ChartRenderer
import averageglucose.AverageGlucoseDataSource
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.stats.ChartDateRange
import com.renlalio.trident.app.stats.LLReportFragment
import com.renlalio.trident.app.views.charts.GlucoseReportConfig
import com.renlalio.trident.app.views.charts.ChartData
import com.renlalio.trident.app.views.charts.ChartViewModel
import com.renlalio.trident.app.views.charts.MarkInterval
import com.renlalio.trident.app.views.charts.PageViewModel
import com.renlalio.trident.app.views.charts.ReportViewModel
import com.renlalio.trident.app.views.charts.SummaryPageViewModel
import com.freestylelibre3.app.es.R
import com.github.mikephil.charting.charts.BarChart
import app.glucose2.GlucoseSettingsProvider
import io.reactivex.Observable

class AverageGlucoseGraphFragment : LLReportFragment() {
    private val TAG = AverageGlucoseGraphFragment::class.java.name
    private var columnChart: BarChart? = null


    override fun getIconRes(): Int {
        return R.drawable.ic_average_glucose
    }

    override fun getInfoTitleRes(): Int {
        return R.string.average_glucose_info_title
    }

    override fun getInfoMessageRes(): Int {
        return R.string.average_glucose_info_msg
    }

    override fun getTitleRes(): Int {
        return R.string.navigation_drawer_average_glucose
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_stats_column_chart
    }

    override fun setupChart() {
        super.setupChart()
        // Draws the chart with a null view model, before any report data is bound.
        ChartRenderer.renderBarChart(requireContext(), columnChart!!, null)
    }

    override fun loadViewModel(timeSpan: ChartDateRange): Observable<ReportViewModel<ChartViewModel<ChartData>, PageViewModel>> {
        try {
            // Target limits and unit are read at load time, so a later settings change shows only
            // on the next load.
            val reportConfig = GlucoseReportConfig(timeSpan.perceivedEndTime,
                    timeSpan.daysToLoad.days,
                    GlucoseSettingsProvider.getTargetHigh(),
                    GlucoseSettingsProvider.getTargetLow(),
                    GlucoseSettingsProvider.getUnit(),
                    dataManager,
                    MarkInterval.MARK_EVERY_6_HOURS)

            val averageGlucoseData = AverageGlucoseDataSource.buildAverageGlucoseData(reportConfig)

            // The data is computed eagerly on the calling thread; the Observable only emits the
            // finished model.
            return Observable.just(ChartRenderer.createReportViewModel(requireContext(), averageGlucoseData))
        } catch (e: Exception) {
            Logger.error { "AverageGlucoseGraphFragment Error loadModel " + e.message }
        }

        // Reached only after an exception; the empty Observable completes without emitting a
        // model.
        return Observable.empty()
    }

    override fun bindViewModel(reportViewModel: ReportViewModel<ChartViewModel<ChartData>, PageViewModel>) {
        if (reportViewModel.chart != null) {
            // The casts assume an AverageGlucoseViewModel chart and a SummaryPageViewModel page;
            // any other type throws ClassCastException.
            val viewModel = reportViewModel.chart as AverageGlucoseViewModel
            ChartRenderer.renderBarChart(requireContext(), columnChart!!, viewModel)

            val pageViewModel = reportViewModel.page as SummaryPageViewModel
            chartSummary!!.text = pageViewModel.summary

            if (columnChart!!.barData != null) {
                // Value labels are restyled after rendering, which overrides the text color, size
                // and typeface on every data set.
                for (dataSet in columnChart!!.barData.dataSets) {
                    dataSet.valueTextColor = ResourcesCompat.getColor(resources, R.color.black, null)
                    dataSet.valueTextSize = 12f
                    dataSet.valueTypeface = Typeface.DEFAULT
                }
            }

            columnChart!!.visibility = View.VISIBLE
        } else {
            // INVISIBLE hides the chart but keeps its layout space.
            columnChart!!.visibility = View.INVISIBLE
        }
    }

    public override fun onCreateView(inflater: LayoutInflater,
                                     container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Throws if the base class returns no view or if the id does not hold a BarChart.
        columnChart = view!!.findViewById<View>(R.id.bar_graph_column_chart) as BarChart

        return view
    }

    companion object {
        fun newInstance() = AverageGlucoseGraphFragment()
    }
}
