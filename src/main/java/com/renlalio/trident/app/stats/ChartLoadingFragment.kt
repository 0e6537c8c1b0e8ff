package com.renlalio.trident.app.stats

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.ui.stats.StatsData
import com.renlalio.trident.app.ui.stats.StatsDataSource
import com.renlalio.trident.app.ui.stats.util.ReportShareIntentBuilder
import viewmodel.StatsReportsViewModel
import java.util.Date

/**
 * A report page of the reports pager: shows its title and period, lets the user pick 7, 14, 30 or
 * 90 days (shared by all pages through the pager's view model), loads the period's readings and
 * hands them to the page, and shares the page as an image.
 */
abstract class ChartLoadingFragment(
    private val statsDataSource: StatsDataSource,
    private val rangeType: RangeType
) : AbbottBaseFragment() {

    private val statsReportsViewModel: StatsReportsViewModel by viewModels({ requireParentFragment() })

    protected var notEnoughData: View? = null
    protected var daysOfData: View? = null
    protected var targetRange: TextView? = null
    protected lateinit var chartSummary: TextView
    private var dateRange: TextView? = null
    private var chartSetUp = false

    /** Days of readings a page needs before it shows its result. */
    protected var minimumDaysOfHistoricalDataRequired = 1

    abstract fun getLayoutRes(): Int

    abstract fun getTitleRes(): Int

    abstract fun getInfoTitleRes(): Int

    abstract fun getInfoMessageRes(): Int

    abstract fun getIconRes(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getLayoutRes(), container, false)
        view.findViewById<TextView>(R.id.report_title).setText(getTitleRes())
        dateRange = view.findViewById(R.id.report_date_range)
        notEnoughData = view.findViewById(R.id.not_enough_data)
        daysOfData = view.findViewById(R.id.days_of_data)
        chartSummary = view.findViewById(R.id.chart_summary)
        targetRange = view.findViewById(R.id.target_range)
        view.findViewById<RadioGroup>(R.id.report_days).setOnCheckedChangeListener { _, checkedId ->
            DAY_BUTTONS.entries.firstOrNull { it.value == checkedId }?.let {
                if (statsReportsViewModel.daysToLoad.value != it.key) statsReportsViewModel.daysToLoad.value = it.key
            }
        }
        view.findViewById<View>(R.id.report_share).setOnClickListener { shareReport() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Delivered once the view is started, after the page's own onViewCreated has found its views.
        statsReportsViewModel.daysToLoad.observe(viewLifecycleOwner) { daysToLoad ->
            if (!chartSetUp) {
                setupChart()
                chartSetUp = true
            }
            view.findViewById<RadioGroup>(R.id.report_days).check(DAY_BUTTONS.getValue(daysToLoad))
            val chartTime = ChartDateRange(daysToLoad, Date())
            updateChartTime(chartTime)
            onChartDataLoaded(StatsData.load(statsDataSource, chartTime))
        }
    }

    /** Prepares the empty chart before the first data arrives. */
    open fun setupChart() {}

    /** Shows the loaded period; no data shows the not-enough-data state. */
    open fun onChartDataLoaded(statsData: StatsData?) {
        if (statsData != null) renderData(statsData) else showNoData()
    }

    open fun renderData(data: StatsData) {
        if (data.isEmpty) {
            notEnoughData?.visibility = View.VISIBLE
            showNoData()
        } else {
            notEnoughData?.visibility = View.INVISIBLE
            showChart(data.chartTime)
        }
    }

    protected fun showChart(chartTime: ChartDateRange) {
        updateChartTime(chartTime)
    }

    protected fun showNoData() {
        clearChart()
    }

    /** Removes what the page drew for an earlier period. */
    protected open fun clearChart() {}

    protected fun updateChartTime(chartTime: ChartDateRange) {
        val format = DateFormat.getDateFormat(requireContext())
        dateRange?.text = getString(R.string.report_date_range, format.format(chartTime.startTime), format.format(chartTime.perceivedEndTime))
    }

    private fun shareReport() {
        val page = view ?: return
        val bitmap = Bitmap.createBitmap(page.width.coerceAtLeast(1), page.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        page.draw(Canvas(bitmap))
        ReportShareIntentBuilder().createShareIntent(requireContext().applicationContext, bitmap,
            getString(getTitleRes()), dateRange?.text.toString()) { Logger.error { "Report share failed: ${it.message}" } }
            ?.let { startActivity(Intent.createChooser(it, null)) }
    }

    companion object {
        private val DAY_BUTTONS = mapOf(
            ChartDateRange.DaysToLoad.SEVEN to R.id.report_days_7,
            ChartDateRange.DaysToLoad.FOURTEEN to R.id.report_days_14,
            ChartDateRange.DaysToLoad.THIRTY to R.id.report_days_30,
            ChartDateRange.DaysToLoad.NINETY to R.id.report_days_90
        )
    }
}
