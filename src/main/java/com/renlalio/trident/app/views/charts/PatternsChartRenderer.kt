package com.renlalio.trident.app.views.charts

import android.content.Context

/**
 * Turns the daily patterns into the page's report model.
 */
object PatternsChartRenderer {
    fun createReportViewModel(context: Context, data: LogBookFragmentFactory?): ReportViewModel<ChartViewModel<ChartData>, PageViewModel> =
        ReportViewModel(data, PageViewModel(""))
}
