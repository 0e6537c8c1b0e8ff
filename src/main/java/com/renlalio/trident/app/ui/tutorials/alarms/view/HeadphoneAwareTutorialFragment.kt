/*
 * Shows a tutorial screen whose next button, toolbar back icon and system back press are all
 * forwarded to a view model shared across the tutorial navigation graph. That view model answers
 * through its headphoneAwareEvents LiveData, which the observer turns into navigation to another tutorial
 * destination. The fragment never navigates on its own, so the screen that follows any action is
 * decided by the view model.
 */
package com.renlalio.trident.app.ui.tutorials.alarms.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.tutorials.alarms.viewModel.AlarmsTutorialViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.freestylelibre3.app.es.R
import databinding.FragmentAlarmsHeadphoneTutorialBinding as HeadphoneAwareTutorialBinding

class HeadphoneAwareTutorialFragment : AbbottBaseFragment(),
    AppToolbar.ToolbarListener {

    private lateinit var binding: HeadphoneAwareTutorialBinding

    /**
     * Scoped to tutorial_apptour_graph, so every screen in that graph gets the same instance and
     * the same event stream.
     */
    private val alarmsTutorialViewModel: AlarmsTutorialViewModel by navGraphViewModels(
        R.id.tutorial_apptour_graph
    )

    /**
     * Maps each navigation event to a destination key string for NavigationHelper; any other event
     * is ignored.
     */
    private val headphoneAwareTutorialObserver: Observer<AlarmsTutorialViewModel.UiEvent> =
        Observer { uiEvent ->
            when (uiEvent) {
                AlarmsTutorialViewModel.UiEvent.NavigateToAlarms ->
                    NavigationHelper.navigateToTutorialAppTour(navController, "ALARMS_TUTORIAL_FRAGMENT")
                AlarmsTutorialViewModel.UiEvent.NavigateToPhoneSettings ->
                    NavigationHelper.navigateToTutorialAppTour(navController, "PHONE_SETTINGS_TUTORIAL_FRAGMENT")
                else -> {
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tied to this fragment's lifecycle, so it only intercepts back while the fragment is
        // started, and the view model decides what back does.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = HeadphoneAwareTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Bound to viewLifecycleOwner so the observer is removed when the view is destroyed and is
        // not added twice when the view is recreated.
        alarmsTutorialViewModel.headphoneAwareEvents.observe(viewLifecycleOwner, headphoneAwareTutorialObserver)
    }

    /**
     * Needs binding, which onCreateView sets before onViewCreated calls this.
     */
    private fun setupViews() = with(binding) {
        this.toolbar.toolbarLayout.showLogoWithMenu(this@HeadphoneAwareTutorialFragment, R.drawable.ic_toolbar_logo, R.drawable.ic_arrow_back)

        this.btnNext.setOnClickListener { alarmsTutorialViewModel.onHeadphoneAwareTutorialDone() }
    }

    /**
     * The toolbar's back arrow takes the same path as the system back press.
     */
    override fun onNavigationClick() {
        processBackPressed()
    }

    private fun processBackPressed() {
        alarmsTutorialViewModel.onHeadphoneAwareAlarmsTutorialClicked()
    }
}
