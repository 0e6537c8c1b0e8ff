package chartrenderer

import android.content.Context
import app.units2.GlucoseUnit
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.renderer.XAxisRenderer
import z2.a_2

/**
 * Draws the time in ranges chart's x axis: one range label under each column, in the given unit.
 */
class TimeInRangeXAxisRenderer(
    private val context: Context,
    private val dataSet: a_2,
    private val chart: BarChart,
    private val unit: GlucoseUnit
) : XAxisRenderer()
