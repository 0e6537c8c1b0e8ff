package com.renlalio.trident.app.views.charts

import android.content.Context

/**
 * Turns the daily patterns into the page's report model.
 */
object PatternsChartRenderer {
    fun createReportViewModel(context: Context, data: DailyPatternsViewModel?): ReportViewModel<ChartViewModel<ChartData>, PageViewModel> =
        ReportViewModel(data, PageViewModel(""))
}
