/*
 * Shows the alarms step of an in-app tutorial: the binding is inflated in onCreateView, then
 * onViewCreated fills the toolbar, a looping Lottie animation and the texts, and starts the
 * tutorial in a view model shared across the tutorial graph. The Next button jumps straight to the
 * headphones step. Back presses, from the system or the toolbar arrow, go to the view model
 * instead. Its events come back through an observer that picks the next screen.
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
import com.renlalio.trident.app.ui.tutorials.alarms.viewModel.AlarmsTutorialViewModel.AlarmsTutorialEvent as Event2
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.airbnb.lottie.LottieDrawable
import com.freestylelibre3.app.es.R
import databinding.FragmentAlarmsTutorialBinding

class AlarmsTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    private lateinit var binding: FragmentAlarmsTutorialBinding

    /**
     * Scoped to the tutorial graph's back-stack entry, so other fragments in that graph share this
     * instance and its state.
     */
    private val alarmsTutorialViewModel: AlarmsTutorialViewModel by navGraphViewModels(R.id.tutorial_apptour_graph)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAlarmsTutorialBinding.inflate(inflater, container, false)
        val root: View = binding.root
        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing the fragment as lifecycle owner keeps the callback active only while this
        // fragment is started, and it replaces the default back behaviour.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
        setupListeners()
        // Runs after bindViews has registered the event observer.
        alarmsTutorialViewModel.startGlucoseAlarmsTutorial()
    }

    private fun bindViews() {
        binding.toolbar.toolbarLayout.showLogoWithMenu(
            this,
            R.drawable.ic_toolbar_logo,
            R.drawable.ic_arrow_back
        )

        // Animation Lottie
        binding.lottieAnimationView.setAnimation(R.raw.fls2_t2)
        binding.lottieAnimationView.repeatCount = LottieDrawable.INFINITE

        binding.txtGlucoseAlarmHeader.text = getString(R.string.alarms_tutorial_receive_alarms)

        binding.txtGlucoseAlarmTitle.text = getString(R.string.alarms_tutorial_receive_alarms_msg1)
        // Tying the observer to the view lifecycle stops it from navigating after the view is
        // destroyed.
        alarmsTutorialViewModel.alarmsTutorialEvents.observe(viewLifecycleOwner, alarmsTutorialEventObserver)
    }

    private fun setupListeners() {
        binding.btnNext.setOnClickListener(
            View.OnClickListener {
                // The string key selects the destination inside NavigationHelper.
                NavigationHelper.navigateToTutorialAppTour(navController, "HEADPHONES_AWARE_TUTORIAL_FRAGMENT")
            }
        )
    }
    //region Private Methods
    private fun processBackPressed() {
        // Back does not pop the stack here. The view model decides, and its resulting event
        // reaches alarmsTutorialEventObserver.
        alarmsTutorialViewModel.navigateToAlarmsTutorialEvent()
    }

    /**
     * Maps the four navigation events to tutorial screens. Any other event is ignored.
     */
    private val alarmsTutorialEventObserver = Observer<Event2> { event ->
        when (event) {
            Event2.SymptomsDoNotMatchEvent -> NavigationHelper.navigateToTutorialAppTour(
                navController,
                "TREATMENT_DECISIONS_SYMPTOMS_DO_NOT_MATCH_TUTORIAL_FRAGMENT"
            )
            Event2.TrendArrowTutorialEvent -> NavigationHelper.navigateToTutorialAppTour(
                navController,
                "TREND_ARROW_TUTORIAL_FRAGMENT"
            )
            Event2.TreatmentDecisionsNonActionableEvent -> NavigationHelper.navigateToTutorialAppTour(
                navController,
                "TREATMENT_DECISIONS_NON_ACTIONABLE_TUTORIAL_FRAGMENT"
            )
            Event2.VitaminCTutorialEvent -> NavigationHelper.navigateToTutorialAppTour(
                navController,
                "VITAMIN_C_TUTORIAL_FRAGMENT"
            )
            else -> {}
        }
    }
    //endregion

    override fun onNavigationClick() {
        // The toolbar back arrow takes the same path as the system back button.
        processBackPressed()
    }
}
