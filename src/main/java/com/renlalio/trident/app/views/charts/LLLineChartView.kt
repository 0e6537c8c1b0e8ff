package com.renlalio.trident.app.views.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A line chart of glucose over the day: x from 0 to 24 hours, y from 0 to 400 mg/dL.
 */
class LLLineChartView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLUE
        strokeWidth = 4f
    }

    var points: List<ChartData> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        points.zipWithNext { a, b ->
            canvas.drawLine(xOf(a), yOf(a), xOf(b), yOf(b), paint)
        }
    }

    private fun xOf(point: ChartData) = width * point.x / 24f

    private fun yOf(point: ChartData) = height * (1f - point.y / 400f)
}
