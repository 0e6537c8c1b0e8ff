package com.renlalio.trident.app.ui.logbook.view

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.logbook.model.LogbookList
import com.renlalio.trident.app.ui.logbook.view.adapter.LogbookAdapter
import com.renlalio.trident.app.ui.logbook.viewModel.LogbookViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateWithArgs
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * The logbook: one section per day with notes, newest day first, each listing its notes and
 * time-zone changes newest first. Add note opens the entry screen for now; a note opens its detail.
 */
class LogbookListFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener, LogbookAdapter.LogbookListListener {

    private val logbookViewModel: LogbookViewModel by viewModels()
    private lateinit var days: LinearLayout
    /** Days still waiting for their entries, loaded one after the other. */
    private val pendingDates = ArrayDeque<LocalDate>()
    private var loadingDate: LocalDate? = null
    private var logbook: LogbookList? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.logbook_list_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppToolbar>(R.id.toolbar).setup(this, R.string.logbook, R.drawable.ic_arrow_back)
        days = view.findViewById(R.id.logbookDays)
        view.findViewById<View>(R.id.btnAddNote).setOnClickListener {
            val now = DateTime.now()
            logbookViewModel.navigateToAddNote(now.hourOfDay, now.minuteOfHour, now.toLocalDate())
        }

        logbookViewModel.logbookUiLiveEvent.observe(viewLifecycleOwner) { event ->
            when (event) {
                is LogbookViewModel.LogbookUiEvent.LogbookReady -> {
                    logbook = event.logbook
                    days.removeAllViews()
                    pendingDates.clear()
                    pendingDates.addAll(event.logbook.dates.orEmpty().reversed())
                    loadNextDay()
                }
                is LogbookViewModel.LogbookUiEvent.EntriesLoaded -> {
                    loadingDate?.let { showDay(it, event) }
                    loadNextDay()
                }
                is LogbookViewModel.LogbookUiEvent.NavigateToAddNote ->
                    navController.navigateWithArgs(R.id.action_logbookListFragment_to_noteEntryFragment, event.bundle)
                else -> Unit
            }
        }
        logbookViewModel.createLogbook()
    }

    private fun loadNextDay() {
        val date = pendingDates.removeFirstOrNull()
        loadingDate = date
        if (date != null) {
            logbookViewModel.getTzChangesForLogbook(date, logbook!!.entriesFor(date))
        } else if (days.childCount == 0) {
            days.addView(TextView(requireContext()).apply { setText(R.string.logbookEmpty) })
        }
    }

    private fun showDay(date: LocalDate, event: LogbookViewModel.LogbookUiEvent.EntriesLoaded) {
        days.addView(TextView(requireContext()).apply {
            text = DateUtils.formatDateTime(
                context, date.toDate().time,
                DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
            )
        })
        // The entries come oldest first; the logbook shows the newest first.
        val entries = event.logBookEntries.reversed()
        days.addView(RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            isNestedScrollingEnabled = false
            adapter = LogbookAdapter(this@LogbookListFragment, entries, this@LogbookListFragment, logbookViewModel.isMaskedMode)
        })
    }

    override fun onNoteSelected(noteEntity: NotesEntity) {
        navController.navigateWithArgs(
            R.id.action_logbookListFragment_to_logbookDetailFragment,
            bundleOf(
                "com.freestylelibre3.app.es.extras.NOTE" to noteEntity.id,
                "com.freestylelibre3.app.es.extras.DATE_TIME" to noteEntity.entryDateTime
            )
        )
    }

    override fun onNavigationClick() {
        NavigationHelper.navigateToHomeFragment(navController)
    }
}
