/*
 * Shows a date picker inside an AlertDialog and reports the one date the user taps to the target
 * fragment, or else to the hosting activity. The range, selected date and highlighted dates live
 * in fields that newInstance fills, onSaveInstanceState writes to the bundle and onCreate reads
 * back. onCreateView inflates the layout, hands it to the dialog and calls initViews. initViews
 * sets the title, listeners, fonts and cell decorator, then refreshDecorators re-initialises the
 * picker with the stored range, selection and highlights. Tapping a date dismisses the dialog
 * before the listener is called.
 */
package com.renlalio.trident.app.ui.widgets.calendar

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renlalio.trident.app.ui.widgets.abbott.AbbottTextView
import com.freestylelibre3.app.es.R
import com.squareup.timessquare.CalendarCellDecorator
import com.squareup.timessquare.CalendarPickerView
import com.annimon.stream.Collectors
import com.annimon.stream.Stream
import dateformat.DateFormatter
import drawablestate.StateMatcher
import java.io.Serializable
import java.util.Date
import org.joda.time.LocalDate

class CalendarPickerDialog : DialogFragment(), CalendarPickerView.OnDateSelectedListener {

    class DateSetEvent(val date: LocalDate)

    interface OnDateSetListener {
        fun onDateSet(event: DateSetEvent)
    }

    private var calendarPickerTitle: AbbottTextView? = null
    private var calendarPickerView: CalendarPickerView? = null

    /**
     * The range defaults to one year either side of today and the selection defaults to today, in
     * case the dialog is built without newInstance.
     */
    private var minDate = LocalDate.now().minusYears(1)
    private var maxDate = LocalDate.now().plusYears(1)
    private var selectedDate = LocalDate.now()
    private var highlightDates: MutableList<LocalDate> = mutableListOf()

    private fun initViews(view: View) {
        calendarPickerTitle = view.findViewById(R.id.txtCalendarPickerTitle)
        calendarPickerView = view.findViewById(R.id.calendarPicker)
        // The title is formatted from selectedDate once, when the view is built.
        calendarPickerTitle?.text = DateFormatter.format(
            view.context,
            selectedDate,
            20
        )
        calendarPickerView?.setOnDateSelectedListener(this)
        calendarPickerView?.setSmoothScrollbarEnabled(true)
        // Invalid date selections are ignored
        calendarPickerView?.setOnInvalidDateSelectedListener { }

        // The three typefaces are loaded from the activity's assets each time the view is built
        // and captured by the decorator below.
        val medium = Typeface.createFromAsset(activity?.assets, getString(R.string.text_font_regular))
        val semibold = Typeface.createFromAsset(
            activity?.assets,
            getString(R.string.text_font_semibold)
        )
        val light = Typeface.createFromAsset(activity?.assets, getString(R.string.text_font_light))

        calendarPickerView?.setTitleTypeface(semibold)
        // The decorator sets the day number to 16 in unit code 1 (density-independent pixels) and
        // picks its font from the cell's state.
        calendarPickerView?.setDecorators(
            listOf<CalendarCellDecorator>(
                CalendarCellDecorator { cellView, _ ->
                    cellView.dayOfMonthTextView.setTextSize(1, 16.0f)
                    // Highlighted cells get semibold, selectable cells get the regular font,
                    // and all others get light.
                    if (StateMatcher.matches(
                            cellView.drawableState,
                            R.attr.tsquare_state_highlighted
                        )
                    ) {
                        cellView.dayOfMonthTextView.typeface = semibold
                    } else if (cellView.isSelectable) {
                        cellView.dayOfMonthTextView.typeface = medium
                    } else {
                        cellView.dayOfMonthTextView.typeface = light
                    }
                }
            )
        )
        // This runs after the decorators are set, so the first init of the picker is drawn with
        // them.
        refreshDecorators()
    }

    private fun storeDates(minDate: LocalDate, maxDate: LocalDate, selectedDate: LocalDate) {
        this.minDate = minDate
        this.maxDate = maxDate
        this.selectedDate = selectedDate
    }

    private fun refreshDecorators() {
        // The picker treats its end date as exclusive, so one day is added to keep maxDate itself
        // selectable; if maxDate is the last day of a month, the first day of the next month is
        // passed.
        val maxDatePlusOneDay = maxDate.plusDays(1)
        val initializer: CalendarPickerView.FluentInitializer? =
            calendarPickerView
                ?.init(minDate.toDate(), maxDatePlusOneDay.toDate())
                ?.inMode(CalendarPickerView.SelectionMode.SINGLE)
                ?.withSelectedDate(selectedDate.toDate())
        // Before the view exists calendarPickerView is null and nothing happens here; the stored
        // list is applied later when initViews calls this method.
        initializer?.highlightDates(toDateList(highlightDates))
    }

    //region override methods

    override fun onDateSelected(date: Date) {
        // The dialog is dismissed before the listener runs. The target fragment is checked before
        // the activity. If neither implements OnDateSetListener, an IllegalStateException is
        // thrown after dismissal.
        selectedDate = LocalDate(date)
        dismiss()
        val event = DateSetEvent(
            selectedDate
        )
        if (targetFragment is OnDateSetListener) {
            (targetFragment as OnDateSetListener).onDateSet(event)
        } else if (activity is OnDateSetListener) {
            (activity as OnDateSetListener).onDateSet(event)
        } else {
            throw IllegalStateException("Could not find listener for Date set event")
        }
    }

    /**
     * The dialog starts empty; its content is set in onCreateView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext()).create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // Restoring all four values here, before onCreateView, lets initViews build the picker
            // with the state from before recreation.
            minDate = savedInstanceState.getSerializable(ARG_DATE_MIN) as LocalDate?
            maxDate = savedInstanceState.getSerializable(ARG_DATE_MAX) as LocalDate?
            selectedDate = savedInstanceState.getSerializable(ARG_DATE_SELECTED) as LocalDate?
            @Suppress("UNCHECKED_CAST")
            highlightDates = savedInstanceState.getSerializable(ARG_HIGHLIGHTED_DATES) as MutableList<LocalDate>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated layout is attached to the AlertDialog rather than returned, and the base
        // class's result is returned instead.
        val v: View = inflater.inflate(R.layout.calendarpicker, container, false)
        (requireDialog() as AlertDialog)
            .setView(v)

        initViews(v)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(ARG_DATE_MIN, minDate)
        outState.putSerializable(ARG_DATE_MAX, maxDate)
        outState.putSerializable(ARG_DATE_SELECTED, selectedDate)
        outState.putSerializable(ARG_HIGHLIGHTED_DATES, highlightDates as Serializable)
    }

    //endregion

    override fun onDateUnselected(date: Date) {
    }

    /**
     * This replaces the highlight list in place and re-initialises the picker if it exists; if the
     * view is not built yet, initViews applies the list.
     */
    fun setHighlightedDates(localDates: Collection<LocalDate>) {
        highlightDates.clear()
        highlightDates.addAll(localDates)
        refreshDecorators()
    }

    companion object {
        private const val ARG_DATE_MIN = "minDate"
        private const val ARG_DATE_MAX = "maxDate"
        private const val ARG_DATE_SELECTED = "selectedDate"
        private const val ARG_HIGHLIGHTED_DATES = "highlightedDates"

        /**
         * The dates go into fields, not into fragment arguments, so they survive recreation only
         * through onSaveInstanceState.
         */
        fun newInstance(
            minDate: LocalDate,
            maxDate: LocalDate,
            selectedDate: LocalDate
        ): CalendarPickerDialog {
            val fragment = CalendarPickerDialog()
            fragment.storeDates(minDate, maxDate, selectedDate)
            return fragment
        }

        /**
         * This converts each LocalDate to a Date, as the picker's highlight API expects, and keeps
         * the collection's order.
         */
        private fun toDateList(collection: Collection<LocalDate>): List<Date> {
            return Stream.of(collection)
                .map(LocalDate::toDate)
                .collect(Collectors.toList())
        }
    }
}
