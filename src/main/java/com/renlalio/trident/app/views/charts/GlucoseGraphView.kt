/*
 * The home screen's graph: the glucose readings of a time window as a line, the target range as a
 * band and the notes of the window as markers on the time axis. Drawn on a plain canvas.
 */
package com.renlalio.trident.app.views.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.glucose2.GlucoseSettingsProvider
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NotesEntity
import java.util.Date

class GlucoseGraphView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var readings: List<GlucoseReadingEntity> = emptyList()
        private set
    var notes: List<NotesEntity> = emptyList()
        private set
    private var from: Date = Date(0)
    private var to: Date = Date(0)

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.home_graph_line)
        strokeWidth = 4f
    }
    private val notePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.home_graph_note) }
    private val targetPaint = Paint().apply { color = context.getColor(R.color.theme_glucose_ok); alpha = 60 }

    /** Shows [readings] and [notes] between [from] and [to]. */
    fun setData(readings: List<GlucoseReadingEntity>, notes: List<NotesEntity>, from: Date, to: Date) {
        this.readings = readings.sortedBy { it.timestampUTC }
        this.notes = notes
        this.from = from
        this.to = to
        invalidate()
    }

    private fun x(time: Long): Float =
        width * (time - from.time).toFloat() / (to.time - from.time).coerceAtLeast(1).toFloat()

    private fun y(mgdl: Double): Float =
        height * (1f - (mgdl / GlucoseSettingsProvider.getHighestLimit()).toFloat().coerceIn(0f, 1f))

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, y(GlucoseSettingsProvider.getTargetHigh().toDouble()), width.toFloat(),
            y(GlucoseSettingsProvider.getTargetLow().toDouble()), targetPaint)
        readings.zipWithNext { a, b ->
            canvas.drawLine(x(a.timestampUTC.time), y(a.currentGlucose), x(b.timestampUTC.time), y(b.currentGlucose), linePaint)
        }
        notes.forEach { canvas.drawCircle(x(it.timestampUTC), height - 12f, 8f, notePaint) }
    }
}
