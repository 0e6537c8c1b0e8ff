/*
 * The home screen's graph: the glucose readings of a time window as a line, the target range as a
 * band and the notes of the window as markers on the time axis. Drawn on a plain canvas; a tap on
 * note markers hands their notes to onNotesTapped.
 */
package com.renlalio.trident.app.views.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.glucose2.GlucoseSettingsProvider
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NotesEntity
import java.util.Date
import kotlin.math.abs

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

    /** Told the notes whose markers a tap hit. */
    var onNotesTapped: ((List<NotesEntity>) -> Unit)? = null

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

    private fun noteY(): Float = height - 12f

    private fun y(mgdl: Double): Float =
        height * (1f - (mgdl / GlucoseSettingsProvider.getHighestLimit()).toFloat().coerceIn(0f, 1f))

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, y(GlucoseSettingsProvider.getTargetHigh().toDouble()), width.toFloat(),
            y(GlucoseSettingsProvider.getTargetLow().toDouble()), targetPaint)
        readings.zipWithNext { a, b ->
            canvas.drawLine(x(a.timestampUTC.time), y(a.currentGlucose), x(b.timestampUTC.time), y(b.currentGlucose), linePaint)
        }
        notes.forEach { canvas.drawCircle(x(it.timestampUTC), noteY(), 8f, notePaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP && abs(event.y - noteY()) <= NOTE_TOUCH_RADIUS) {
            val tapped = notes.filter { abs(x(it.timestampUTC) - event.x) <= NOTE_TOUCH_RADIUS }
            if (tapped.isNotEmpty()) onNotesTapped?.invoke(tapped)
        }
        return onNotesTapped != null || super.onTouchEvent(event)
    }

    private companion object {
        /** How far from a note marker's centre a tap still hits it, in pixels. */
        const val NOTE_TOUCH_RADIUS = 24f
    }
}
