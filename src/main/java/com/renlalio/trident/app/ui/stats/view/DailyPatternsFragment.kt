/*
 * Shows a daily patterns line chart as a report page and supplies the base report fragment's icon,
 * texts and layout. loadViewModel turns the time span and current glucose settings into a report
 * config, builds the patterns data and wraps the report model in an Observable; on any exception
 * it logs and returns an empty one. bindViewModel renders the line chart, or hides it along with
 * the target range label, and then always writes that label from the current targets and unit.
 * glucoseChart and notEnoughData are looked up in onViewCreated, and the !! uses need that to have
 * run.
 */
package com.renlalio.trident.app.ui.stats.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.stats.ChartDateRange
import com.renlalio.trident.app.stats.LLReportFragment
import com.renlalio.trident.app.views.charts.GlucoseReportConfig
import com.renlalio.trident.app.views.charts.ChartData
import com.renlalio.trident.app.views.charts.ChartViewModel
import com.renlalio.trident.app.views.charts.DailyPatternsFactory
import com.renlalio.trident.app.views.charts.LLLineChartView
import com.renlalio.trident.app.views.charts.LineChartRenderer
import com.renlalio.trident.app.views.charts.DailyPatternsViewModel
import com.renlalio.trident.app.views.charts.MarkInterval
import com.renlalio.trident.app.views.charts.PageViewModel
import com.renlalio.trident.app.views.charts.PatternsChartRenderer
import com.renlalio.trident.app.views.charts.ReportViewModel
import com.freestylelibre3.app.es.R
import app.glucose2.GlucoseFormat
import app.glucose2.GlucoseSettingsProvider
import io.reactivex.Observable
import app.units2.GlucoseUnit

class DailyPatternsFragment : LLReportFragment() {
    private val TAG = DailyPatternsFragment::class.java.name
    private var glucoseChart: LLLineChartView? = null

    override fun getIconRes(): Int {
        return R.drawable.ic_dailypatterns
    }

    override fun getInfoTitleRes(): Int {
        return R.string.daily_patterns_info_title
    }

    override fun getInfoMessageRes(): Int {
        return R.string.daily_patterns_info_msg
    }

    override fun getTitleRes(): Int {
        return R.string.daily_patterns
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_stats_glucose_chart
    }

    override fun setupChart() {
        super.setupChart()
        // Renders with a null view model, before any report data is bound.
        LineChartRenderer.renderLineChart(requireContext(), glucoseChart!!, null)
    }

    override fun loadViewModel(timeSpan: ChartDateRange): Observable<ReportViewModel<ChartViewModel<ChartData>, PageViewModel>> {
        try {
            // Target limits and unit are captured here, so a later settings change shows only on
            // the next load.
            val reportConfig = GlucoseReportConfig(timeSpan.getPerceivedEndTime(),
                    timeSpan.daysToLoad.days,
                    GlucoseSettingsProvider.getTargetHigh(),
                    GlucoseSettingsProvider.getTargetLow(),
                    GlucoseSettingsProvider.getUnit(),
                    dataManager,
                    MarkInterval.MARK_EVERY_6_HOURS)

            val patternsData = DailyPatternsFactory.createPatternsData(reportConfig)

            // Patterns data is built eagerly on the calling thread; the Observable just emits the
            // finished model.
            return Observable.just(PatternsChartRenderer.createReportViewModel(requireContext(), patternsData))
        } catch (e: Exception) {
            Logger.error { "DailyPatternsFragment Error loadModel " + e.message }
        }
        return Observable.empty()
    }

    /**
     * Only delegates to the base class; the views are looked up in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        glucoseChart = view.findViewById(R.id.glucose_line_chart)
        // notEnoughData is a base-class field that is assigned here from this layout.
        notEnoughData = view.findViewById(R.id.not_enough_data)
    }

    override fun bindViewModel(reportViewModel: ReportViewModel<ChartViewModel<ChartData>, PageViewModel>) {
        if (reportViewModel.chart != null) {
            // Assumes the chart model is a DailyPatternsViewModel. Any other type throws
            // ClassCastException.
            val viewModel = reportViewModel.chart as DailyPatternsViewModel
            LineChartRenderer.renderLineChart(requireContext(), glucoseChart!!, viewModel)
            glucoseChart!!.visibility = View.VISIBLE
            targetRange!!.visibility = View.VISIBLE
        } else {
            glucoseChart!!.visibility = View.INVISIBLE
            targetRange!!.visibility = View.INVISIBLE
        }

        // Runs whether or not a chart model was bound, so the label text is set even while it is
        // hidden.
        val glucoseFormatter = GlucoseFormat()
        val targetHigh = GlucoseSettingsProvider.getTargetHigh()
        val targetLow = GlucoseSettingsProvider.getTargetLow()
        val maxRange = glucoseFormatter.format(targetHigh)
        val minRange = glucoseFormatter.format(targetLow)
        if (GlucoseSettingsProvider.getUnit() == GlucoseUnit.MG_PER_DECILITER) {
            // parseInt needs both formatted values to be whole-number strings, else it throws
            // NumberFormatException; values formatted as 70 and 180 give "Target Range: 70 - 180"
            // followed by the unit label.
            targetRange!!.text = "Target Range: " + Integer.parseInt(minRange) + " - " + Integer.parseInt(maxRange) + " " + getString(glucoseFormatter.unitLabelRes())
        } else {
            // Other units keep the formatted strings as they are, decimals included.
            targetRange!!.text = "Target Range: " + minRange + " - " + maxRange + " " + getString(glucoseFormatter.unitLabelRes())
        }
    }

    companion object {
        fun newInstance() = DailyPatternsFragment()
    }
}
