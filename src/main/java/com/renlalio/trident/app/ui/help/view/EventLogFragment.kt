/*
 * Shows the event log as a vertical list, or an empty-list message, driven by the view model's
 * uiState LiveData. Once the view is created, initializeUi sets up the toolbar, the list and the
 * troubleshooting button, and loads the log once per fragment instance; the fragment then observes
 * uiState and calls refresh. Each state either toggles the list and the empty text, moves to the
 * opt-in screen, or is ignored.
 */
package com.renlalio.trident.app.ui.help.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.help.adapter.EventLogAdapter
import com.renlalio.trident.app.ui.help.viewModel.EventLogViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import databinding.EventLogBinding

class EventLogFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private val TAG = EventLogFragment::class.java.name
    /**
     * Scoped to the help_graph navigation graph, so its state is shared with other destinations in
     * that graph and outlives this fragment's view.
     */
    private val eventLogViewModel: EventLogViewModel by navGraphViewModels(R.id.help_graph)
    /**
     * Created once per fragment instance, so it is reused when the view is destroyed and rebuilt.
     */
    private val eventLogAdapter = EventLogAdapter()
    /**
     * Cleared after the first initializeUi, so a rebuilt view does not call loadEventLog again.
     */
    private var fromHelpFragment: Boolean = true

    private lateinit var binding: EventLogBinding

    private val eventLogUiObserver = Observer<EventLogViewModel.EventLogUiState> { handleUiState(it) }

    private fun handleUiState(state: EventLogViewModel.EventLogUiState) {
        when (state) {
            is EventLogViewModel.EventLogUiState.Loaded -> {
                // The adapter only receives non-empty lists; for an empty list only the visibility
                // of the two views changes.
                if (state.events.isNotEmpty()) {
                    binding.apply {
                        txtEventListEmpty.isVisible = false
                        eventLogRecyclerView.isVisible = true
                    }
                    eventLogAdapter.submitEvents(state.events)
                } else {
                    binding.apply {
                        txtEventListEmpty.isVisible = true
                        eventLogRecyclerView.isVisible = false
                    }
                }
            }
            // Leaves this screen for the troubleshooting-data opt-in screen.
            EventLogViewModel.EventLogUiState.OptInRequired -> {
                navigateTo(navController, R.id.troubleShootingDataOPTInFragment)
            }
            is EventLogViewModel.EventLogUiState.UploadResponse -> {
                // the upload response is not shown
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // Observing with viewLifecycleOwner ties the observer to this view, so it is dropped when
        // the view is destroyed. Setup runs first because handleUiState needs the adapter attached
        // to the list.
        eventLogViewModel.uiState.observe(viewLifecycleOwner, eventLogUiObserver)
        // On the first pass this runs after loadEventLog, which initializeUi has already called.
        eventLogViewModel.refresh()
    }

    private fun setupRecyclerView() {
        binding.eventLogRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@EventLogFragment.context, LinearLayoutManager.VERTICAL, false)
            // Tells the list that its own size does not change with its contents.
            setHasFixedSize(true)
            adapter = eventLogAdapter
            // The divider orientation matches the vertical layout manager.
            val dividerItemDecoration = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
            addItemDecoration(dividerItemDecoration)
        }
    }

    private fun setupTroubleshootingButton() {
        binding.btnTroubleshootingData.setOnClickListener() {
            onTroubleshootingButtonClick(it)
        }

    }

    private fun onTroubleshootingButtonClick(view: View) {
        eventLogViewModel.onTroubleshootingDataClick()
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(
            this, R.string.eventLog,
            R.drawable.ic_arrow_back
        )
        setupRecyclerView()
        setupTroubleshootingButton()
        if (fromHelpFragment) {
            // Runs before uiState is observed.
            eventLogViewModel.loadEventLog()
            fromHelpFragment = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the root view itself.
        binding = EventLogBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onActionClick() {
        super.onActionClick()
    }

    /**
     * Triggered by the back-arrow icon set in initializeUi.
     */
    override fun onNavigationClick() {
        onBackPressed()
    }
}
