// Stand-in for Square's TimesSquare calendar picker (com.squareup:android-times-square), which no
// registry here serves: a list of the days of the months from the first date to the last (the end
// date exclusive), with a title over each month. A tap on a day inside the range selects it and
// tells the listener; a tap outside tells the invalid-date listener. Highlighted days carry the
// tsquare_state_highlighted drawable state, and the decorators run on every day cell shown.
package com.squareup.timessquare

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.freestylelibre3.app.es.R
import org.joda.time.LocalDate
import java.util.Date

fun interface CalendarCellDecorator {
    fun decorate(cellView: CalendarCellView, date: Date)
}

class CalendarCellView(context: Context) : FrameLayout(context) {
    val dayOfMonthTextView = TextView(context).also { addView(it) }
    var isSelectable = false
    var isHighlighted = false
        set(value) {
            field = value
            refreshDrawableState()
        }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val state = super.onCreateDrawableState(extraSpace + 1)
        return if (isHighlighted) mergeDrawableStates(state, intArrayOf(R.attr.tsquare_state_highlighted)) else state
    }
}

class CalendarPickerView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    enum class SelectionMode { SINGLE }

    interface OnDateSelectedListener {
        fun onDateSelected(date: Date)
        fun onDateUnselected(date: Date)
    }

    fun interface OnInvalidDateSelectedListener {
        fun onInvalidDateSelected(date: Date)
    }

    /** Month titles (String) and days (LocalDate). */
    private val items = mutableListOf<Any>()
    private var minDate = LocalDate()
    private var maxDate = LocalDate()
    private var selected: LocalDate? = null
    private val highlighted = mutableSetOf<LocalDate>()
    private var decorators: List<CalendarCellDecorator> = emptyList()
    private var titleTypeface: Typeface? = null
    private var listener: OnDateSelectedListener? = null
    private var invalidListener: OnInvalidDateSelectedListener? = null

    private val days = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getViewTypeCount() = 2
        override fun getItemViewType(position: Int) = if (items[position] is LocalDate) 1 else 0
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = items[position]
            if (item !is LocalDate) {
                return ((convertView ?: TextView(context)) as TextView).apply {
                    text = item as String
                    typeface = titleTypeface
                }
            }
            val cell = convertView as? CalendarCellView ?: CalendarCellView(context)
            cell.dayOfMonthTextView.text = item.dayOfMonth.toString()
            cell.isSelectable = inRange(item)
            cell.isSelected = item == selected
            cell.isHighlighted = item in highlighted
            decorators.forEach { it.decorate(cell, item.toDate()) }
            return cell
        }
    }

    init {
        adapter = days
        setOnItemClickListener { _, _, position, _ ->
            val day = items[position] as? LocalDate ?: return@setOnItemClickListener
            if (!inRange(day)) {
                invalidListener?.onInvalidDateSelected(day.toDate())
                return@setOnItemClickListener
            }
            selected?.let { listener?.onDateUnselected(it.toDate()) }
            selected = day
            days.notifyDataSetChanged()
            listener?.onDateSelected(day.toDate())
        }
    }

    private fun inRange(day: LocalDate) = !day.isBefore(minDate) && day.isBefore(maxDate)

    /** Shows the months from minDate to maxDate (exclusive); the selection and highlights start empty. */
    fun init(minDate: Date, maxDate: Date): FluentInitializer {
        this.minDate = LocalDate.fromDateFields(minDate)
        this.maxDate = LocalDate.fromDateFields(maxDate)
        selected = null
        highlighted.clear()
        items.clear()
        var day = this.minDate.withDayOfMonth(1)
        val last = this.maxDate.minusDays(1).dayOfMonth().withMaximumValue()
        while (!day.isAfter(last)) {
            if (day.dayOfMonth == 1) items.add(day.toString("MMMM yyyy"))
            items.add(day)
            day = day.plusDays(1)
        }
        days.notifyDataSetChanged()
        return FluentInitializer()
    }

    inner class FluentInitializer {
        /** Only single selection is offered. */
        fun inMode(mode: SelectionMode): FluentInitializer = this

        fun withSelectedDate(date: Date): FluentInitializer {
            val day = LocalDate.fromDateFields(date)
            selected = day
            days.notifyDataSetChanged()
            items.indexOf(day).takeIf { it >= 0 }?.let { setSelection(it) }
            return this
        }

        fun highlightDates(dates: Collection<Date>) {
            dates.mapTo(highlighted) { LocalDate.fromDateFields(it) }
            days.notifyDataSetChanged()
        }
    }

    fun setOnDateSelectedListener(listener: OnDateSelectedListener?) { this.listener = listener }

    fun setOnInvalidDateSelectedListener(listener: OnInvalidDateSelectedListener?) { invalidListener = listener }

    fun setTitleTypeface(typeface: Typeface?) {
        titleTypeface = typeface
        days.notifyDataSetChanged()
    }

    fun setDecorators(decorators: List<CalendarCellDecorator>) {
        this.decorators = decorators
        days.notifyDataSetChanged()
    }
}
