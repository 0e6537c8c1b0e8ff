package com.renlalio.trident.app.stats

import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.ui.stats.StatsData
import com.renlalio.trident.app.ui.stats.StatsDataSource
import com.renlalio.trident.app.views.charts.ChartData
import com.renlalio.trident.app.views.charts.ChartViewModel
import com.renlalio.trident.app.views.charts.PageViewModel
import com.renlalio.trident.app.views.charts.ReportViewModel
import io.reactivex.Observable

/**
 * A report page that builds its own chart model for the period from the stored readings and then
 * binds it.
 */
abstract class LLReportFragment : ChartLoadingFragment(StatsDataSource.HISTORIC_ONLY, RangeType.LOCAL) {

    /** Where the pages read the stored readings. */
    protected val dataManager = GlucoseReadingManager

    abstract fun loadViewModel(timeSpan: ChartDateRange): Observable<ReportViewModel<ChartViewModel<ChartData>, PageViewModel>>

    abstract fun bindViewModel(reportViewModel: ReportViewModel<ChartViewModel<ChartData>, PageViewModel>)

    override fun renderData(data: StatsData) {
        super.renderData(data)
        loadViewModel(data.chartTime).subscribe { bindViewModel(it) }
    }
}
