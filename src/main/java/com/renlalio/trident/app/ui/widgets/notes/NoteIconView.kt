package com.renlalio.trident.app.ui.widgets.notes

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.freestylelibre3.app.es.R

/** The row of marks a logbook row shows for the parts its note has: alarm, food, insulin, exercise, comment. */
class NoteIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var alarmCount = 0
    private var foodCount = 0
    private var insulinCount = 0
    private var exerciseCount = 0
    private var commentCount = 0

    fun setAlarmCount(count: Int, context: Context) { alarmCount = count }
    fun setFoodCount(count: Int, context: Context) { foodCount = count }
    fun setInsulinCount(count: Int, context: Context) { insulinCount = count }
    fun setExerciseCount(count: Int, context: Context) { exerciseCount = count }
    fun setCommentCount(count: Int, context: Context) { commentCount = count }

    fun refreshIcons() {
        removeAllViews()
        listOf(
            alarmCount to R.string.logbookIconAlarm,
            foodCount to R.string.logbookIconFood,
            insulinCount to R.string.logbookIconInsulin,
            exerciseCount to R.string.logbookIconExercise,
            commentCount to R.string.logbookIconComment
        ).filter { it.first > 0 }.forEach { (_, label) ->
            addView(TextView(context).apply { setText(label); setPadding(8, 0, 8, 0) })
        }
    }
}
