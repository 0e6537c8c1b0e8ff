/*
 * Shows low glucose events as a bar chart for a chosen date range. onCreateView finds the bar
 * chart, and setupChart styles it with no data. loadViewModel builds a report from the stored
 * glucose unit and thresholds into a one-item Observable. bindViewModel restyles the chart with
 * the resulting LowGlucoseEventsViewModel, fills the summary text and sets the value label style.
 * The chart field is filled in onCreateView and is used with non-null assertions, so setupChart
 * and bindViewModel must run after it.
 */
package com.renlalio.trident.app.ui.stats.view

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.stats.ChartDateRange
import com.renlalio.trident.app.stats.LLReportFragment
import com.renlalio.trident.app.views.charts.ChartData
import com.renlalio.trident.app.views.charts.ChartViewModel
import com.renlalio.trident.app.views.charts.MarkInterval
import com.renlalio.trident.app.views.charts.PageViewModel
import com.renlalio.trident.app.views.charts.ReportConfig
import com.renlalio.trident.app.views.charts.ReportViewModel
import com.freestylelibre3.app.es.R
import com.github.mikephil.charting.charts.BarChart
import app.units2.GlucoseUnit
import io.reactivex.Observable
import app.glucose2.GlucoseSettingsProvider
import lowglucose.LowGlucoseEventsViewModel
import lowglucose.ChartFactory
import lowglucose.LowGlucoseEventsDataSource

/**
 * Fragment to show the ***Columns*** graph
 */
class LowGlucoseGraphFragment : LLReportFragment() {

    /**
     * Set in onCreateView and null before that.
     */
    private var columnChart: BarChart? = null

    override fun getIconRes(): Int = R.drawable.ic_low_glucose

    /**
     * Chooses the info text by the current glucose unit: mg/dL gets its own message, and any other
     * unit gets the mmol message.
     */
    override fun getInfoMessageRes(): Int = if (GlucoseSettingsProvider.getGlucoseUnit() === GlucoseUnit.MG_PER_DECILITER) R.string.low_glucose_info_msg_mg else R.string.low_glucose_info_msg_mmol

    override fun getInfoTitleRes(): Int = R.string.low_glucose_info_title

    override fun getTitleRes(): Int = R.string.navigation_drawer_low_glucose

    override fun getLayoutRes(): Int = R.layout.fragment_stats_column_chart

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // The inflated layout must contain a BarChart with this id, because setupChart and
        // bindViewModel assert this field non-null.
        columnChart = v!!.findViewById(R.id.bar_graph_column_chart)
        return v
    }

    override fun setupChart() {
        super.setupChart()
        val context = requireContext()

        // Styles the empty chart with no model; bindViewModel styles it again once data arrives.
        ChartFactory.styleBarChart(context, columnChart!!, null)
    }

    /**
     * Any failure while building the report is logged and becomes an empty Observable, so nothing
     * is emitted and bindViewModel is not called for this load.
     */
    override fun loadViewModel(timeSpan: ChartDateRange): Observable<ReportViewModel<ChartViewModel<ChartData>, PageViewModel>> {
        try {
            val endTime = timeSpan.perceivedEndTime
            val numberOfDays = timeSpan.daysToLoad.days
            // The report covers numberOfDays ending at the perceived end time. It uses the current
            // low and high thresholds and unit, and places marks every 6 hours.
            val reportConfig = ReportConfig(
                    endTime,
                    numberOfDays,
                    GlucoseSettingsProvider.getLowThreshold(),
                    GlucoseSettingsProvider.getHighThreshold(),
                    GlucoseSettingsProvider.getGlucoseUnit(),
                    dataManager,
                    MarkInterval.MARK_EVERY_6_HOURS)

            val lowGlucoseReport = LowGlucoseEventsDataSource.create(reportConfig)

            val context = requireContext()

            val chartViewModel = ChartFactory.createReport(context, lowGlucoseReport)

            // Emits the one finished report and completes. The work above runs when loadViewModel
            // is called, not when the Observable is subscribed to.
            return Observable.just(chartViewModel)
        } catch (e: Exception) {
            Logger.error { "LowGlucoseGraphFragment Error loadModel ${e.message}" }
            return Observable.empty()
        }
    }

    override fun bindViewModel(reportViewModel: ReportViewModel<ChartViewModel<ChartData>, PageViewModel>) {
        // A report without a chart leaves the summary text unchanged and only hides the chart;
        // INVISIBLE keeps the chart's space in the layout.
        if (reportViewModel.chart != null) {
            // The cast expects the chart model to come from ChartFactory.createReport with a low
            // glucose data source; any other type throws ClassCastException.
            val viewModel = reportViewModel.chart as LowGlucoseEventsViewModel
            val context = requireContext()
            ChartFactory.styleBarChart(context, columnChart!!, viewModel)

            val pageViewModel = reportViewModel.page as PageViewModel
            chartSummary!!.text = pageViewModel.summaryText

            // Value labels are set after styleBarChart, so black text at size 12 in the default
            // typeface is the last style written to every data set. This step is skipped when the
            // chart holds no bar data.
            if (columnChart!!.barData != null) {
                for (dataSet in columnChart!!.barData.dataSets) {
                    dataSet.valueTextColor = ResourcesCompat.getColor(resources, R.color.black, null)
                    dataSet.valueTextSize = 12f
                    dataSet.valueTypeface = Typeface.DEFAULT
                }
            }

            // The chart is made visible only after its styling, data and summary are in place.
            columnChart!!.visibility = View.VISIBLE
        } else {
            columnChart!!.visibility = View.INVISIBLE
        }
    }

    companion object {
        fun create(): LowGlucoseGraphFragment = LowGlucoseGraphFragment()
    }
}
