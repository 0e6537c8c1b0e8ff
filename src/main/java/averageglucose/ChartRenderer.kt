package averageglucose

import android.content.Context
import app.glucose2.GlucoseFormat
import com.freestylelibre3.app.es.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.renlalio.trident.app.views.charts.ChartData
import com.renlalio.trident.app.views.charts.ChartViewModel
import com.renlalio.trident.app.views.charts.PageViewModel
import com.renlalio.trident.app.views.charts.ReportViewModel
import com.renlalio.trident.app.views.charts.SummaryPageViewModel
import kotlin.math.roundToInt

/**
 * Turns average glucose data into the page's report model and its column chart.
 */
object ChartRenderer {
    fun createReportViewModel(context: Context, data: AverageGlucoseViewModel?): ReportViewModel<ChartViewModel<ChartData>, PageViewModel> {
        val glucoseFormat = GlucoseFormat()
        val summary = if (data == null) "" else context.getString(R.string.average_glucose_summary,
            glucoseFormat.format(data.average.roundToInt()), context.getString(glucoseFormat.unitLabelRes()))
        return ReportViewModel(data, SummaryPageViewModel(summary))
    }

    /** Shows the slot averages as columns; no data clears the chart. */
    fun renderBarChart(context: Context, chart: BarChart, data: ChartViewModel<ChartData>?) {
        chart.data = data?.let { model -> BarData(listOf(BarDataSet(model.entries.map { BarEntry(it.x, it.y) }, ""))) }
        chart.invalidate()
    }
}
