package lowglucose

import android.content.Context
import averageglucose.ChartRenderer
import com.freestylelibre3.app.es.R
import com.github.mikephil.charting.charts.BarChart
import com.renlalio.trident.app.views.charts.ChartData
import com.renlalio.trident.app.views.charts.ChartViewModel
import com.renlalio.trident.app.views.charts.PageViewModel
import com.renlalio.trident.app.views.charts.ReportViewModel

/**
 * Turns the low glucose events into the page's report model and its column chart.
 */
object ChartFactory {
    fun createReport(context: Context, data: LowGlucoseEventsViewModel): ReportViewModel<ChartViewModel<ChartData>, PageViewModel> =
        ReportViewModel(data, PageViewModel(context.getString(R.string.low_glucose_events_summary, data.eventCount)))

    fun styleBarChart(context: Context, chart: BarChart, data: LowGlucoseEventsViewModel?) {
        ChartRenderer.renderBarChart(context, chart, data)
    }
}
