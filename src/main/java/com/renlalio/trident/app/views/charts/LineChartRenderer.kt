package com.renlalio.trident.app.views.charts

import android.content.Context

/**
 * Puts a chart model's points on a line chart; no model clears it.
 */
object LineChartRenderer {
    fun renderLineChart(context: Context, chart: LLLineChartView, model: ChartViewModel<ChartData>?) {
        chart.points = model?.entries.orEmpty()
    }
}
