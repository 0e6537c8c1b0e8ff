package chartrenderer

import android.content.Context
import app.units2.GlucoseUnit
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

/**
 * Draws the time in ranges chart's x axis: one range label under each column, in the given unit.
 */
class TimeInRangeXAxisRenderer(
    private val context: Context,
    private val dataSet: IBarDataSet,
    private val chart: BarChart,
    private val unit: GlucoseUnit
) : XAxisRenderer()
