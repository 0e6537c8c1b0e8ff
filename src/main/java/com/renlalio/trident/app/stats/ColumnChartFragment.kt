package com.renlalio.trident.app.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.glucose2.GlucoseFormat
import com.freestylelibre3.app.es.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.renlalio.trident.app.ui.stats.StatsData
import com.renlalio.trident.app.ui.stats.StatsDataSource

/**
 * A report page drawn as one column chart: the page makes the columns and their colours from the
 * period's readings.
 */
abstract class ColumnChartFragment(statsDataSource: StatsDataSource) : ChartLoadingFragment(statsDataSource, RangeType.LOCAL) {

    /** Formats glucose in the unit set when the data was last shown. */
    protected var gf = GlucoseFormat()
    protected lateinit var columnChart: BarChart
    private var lastData: StatsData? = null

    abstract fun getTitle(): Int

    abstract fun getInfoTitle(): Int

    abstract fun getInfoMessage(): Int

    abstract fun getLayoutResId(): Int

    abstract fun getIconResId(): Int

    abstract fun getXLabels(dateLabelFormatting: Boolean): List<String>

    abstract fun getBarColors(entries: List<BarEntry>?): List<Int>

    abstract fun createEntries(data: StatsData): List<BarEntry>

    override fun getLayoutRes() = getLayoutResId()

    override fun getTitleRes() = getTitle()

    override fun getInfoTitleRes() = getInfoTitle()

    override fun getInfoMessageRes() = getInfoMessage()

    override fun getIconRes() = getIconResId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        columnChart = view!!.findViewById(R.id.bar_graph_column_chart)
        return view
    }

    override fun renderData(data: StatsData) {
        super.renderData(data)
        lastData = data
        gf = GlucoseFormat()
        updateChart(if (data.isEmpty) null else data)
    }

    /** Draws the columns of the data, or an empty chart without data. */
    open fun updateChart(data: StatsData?) {
        if (data == null) {
            columnChart.data = null
        } else {
            val entries = createEntries(data)
            columnChart.data = BarData(listOf(BarDataSet(entries, getString(getTitle())).apply { colors = getBarColors(entries) }))
        }
        columnChart.invalidate()
    }

    /** Draws the last loaded data again, after a setting of the page changed. */
    protected fun refreshChart() {
        lastData?.let { renderData(it) }
    }

    override fun clearChart() {
        columnChart.data = null
    }
}
