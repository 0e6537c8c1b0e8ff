/*
 * Shows the trend-arrow page of the app-tour tutorial, with all navigation decided by the shared
 * view model. Next calls processTrendArrow, and both back paths call
 * showTrendArrowAfterBackgroundColor. The view model answers through the trendArrowTutorial
 * LiveData. onViewModelEvent maps each TrendArrowTutorialEvent to another tutorial page, the app
 * settings screen, or an exit to home or sensor activation. The observer is registered inside
 * bindViews, which runs before navigateToTrendArrow, so events triggered by that call are
 * received.
 */
package com.renlalio.trident.app.ui.tutorials.glucosereadings.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.tutorials.glucosereadings.viewModel.WelcomeGlucoseReadingViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.PermissionUtils
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import databinding.TrendArrowTutorialBinding
import startup.StartUpManager

class TrendArrowTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: TrendArrowTutorialBinding

    /**
     * Shares the instance held by tutorial_apptour_graph with the other tutorial pages in that
     * graph, so state carries across pages.
     */
    private val welcomeGlucoseReadingViewModel: WelcomeGlucoseReadingViewModel by navGraphViewModels(
        R.id.tutorial_apptour_graph
    )

    /**
     * One observer instance that hands every event to onViewModelEvent.
     */
    private val trendArrowTutorialObserver =
        Observer<WelcomeGlucoseReadingViewModel.TrendArrowTutorialEvent> { event ->
            onViewModelEvent(event)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Active only while this fragment is started, and it replaces the default back-stack pop
        // with the view model call.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The root is not attached here, because the fragment manager adds it to the container.
        binding = TrendArrowTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
        // Called after bindViews has registered the observer, so an event this posts is delivered.
        welcomeGlucoseReadingViewModel.navigateToTrendArrow()
    }

    private fun bindViews() = with(binding) {
        // The fragment is the toolbar listener, so the back arrow reaches onNavigationClick.
        toolbar.toolbarLayout.showLogoWithMenu(
            this@TrendArrowTutorialFragment,
            R.drawable.ic_toolbar_logo,
            R.drawable.ic_arrow_back
        )

        txtTrendArrowTutorial.text = getString(R.string.trendExplanationTopText)

        // Next only informs the view model, and the following page comes back as a
        // TrendArrowTutorialEvent.
        btnNext.setOnClickListener { view ->
            welcomeGlucoseReadingViewModel.processTrendArrow()
        }

        // Bound to viewLifecycleOwner, so the observation stops when the view is destroyed and
        // starts again with a new view.
        welcomeGlucoseReadingViewModel.trendArrowTutorial.observe(
            viewLifecycleOwner,
            trendArrowTutorialObserver
        )
    }

    private fun onViewModelEvent(
        event: WelcomeGlucoseReadingViewModel.TrendArrowTutorialEvent
    ) {
        // Six events each pass a destination name to NavigationHelper. TrendArrowRequest opens
        // settings, and TrendArrowLoggedIn leaves the tutorial.
        when (event) {
            is WelcomeGlucoseReadingViewModel.TrendArrowTutorialEvent.TrendArrowNonActionable -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController,
                    "TREATMENT_DECISIONS_SYMPTOMS_DO_NOT_MATCH_TUTORIAL_FRAGMENT"
                )
            }

            is WelcomeGlucoseReadingViewModel.TrendArrowTutorialEvent.TrendArrowCurrentReading -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController,
                    "TREATMENT_DECISIONS_NON_ACTIONABLE_TUTORIAL_FRAGMENT")
            }

            is WelcomeGlucoseReadingViewModel.TrendArrowTutorialEvent.TrendArrowSensorAvailable -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController, "PHONE_SETTINGS_TUTORIAL_FRAGMENT")
            }

            is WelcomeGlucoseReadingViewModel.TrendArrowTutorialEvent.TrendArrowSymptoms -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController, "VITAMIN_C_TUTORIAL_FRAGMENT"
                )
            }

            is WelcomeGlucoseReadingViewModel.TrendArrowTutorialEvent.TrendArrowSensorResults -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController, "ALARMS_TUTORIAL_FRAGMENT")
            }

            is WelcomeGlucoseReadingViewModel.TrendArrowTutorialEvent.TrendArrowShow -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController, "GLUCOSE_BG_COLOR_TUTORIAL_FRAGMENT"
                )
            }

            is WelcomeGlucoseReadingViewModel.TrendArrowTutorialEvent.TrendArrowRequest -> {
                // The request code from the event comes back unchanged in onActivityResult.
                startActivityForResult(PermissionUtils.getAppSettingsIntent(), event.requestCode)
            }

            is WelcomeGlucoseReadingViewModel.TrendArrowTutorialEvent.TrendArrowLoggedIn -> {
                // Leave the tutorial and continue to home or to sensor activation
                tridentMainViewModel.settleUiAtPostWelcome()
                // Clears the back stack up to and including nav_graph, so the tutorial cannot be
                // reached again with back.
                val navOptions = NavOptions.Builder().setPopUpTo(R.id.nav_graph, true).build()
                val sensorActivationDestination = StartUpManager.getStartDestination()
                // Only the exact value "HOME_FRAGMENT" leads home. Every other value goes to
                // sensor activation and is put in the bundle under "sensorActivationDestination".
                when (sensorActivationDestination) {
                    "HOME_FRAGMENT" -> {
                        navController.navigateTo(R.id.action_global_homeFragment, null, navOptions)
                    }

                    else -> {
                        val bundle = Bundle()
                        bundle.putString("sensorActivationDestination", sensorActivationDestination)
                        navController.navigateTo(R.id.action_global_sensor_activation, bundle, navOptions)
                    }
                }
            }
        }
    }

    private fun processBackPressed() {
        // The system back key and the toolbar arrow both end here, so both give the same view
        // model call.
        welcomeGlucoseReadingViewModel.showTrendArrowAfterBackgroundColor()
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    /**
     * Uses the interface's default onActionClick.
     */
    override fun onActionClick() = super<AppToolbar.ToolbarListener>.onActionClick()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on with its requestCode, and the view model decides which results
        // to act on.
        welcomeGlucoseReadingViewModel.handleTrendArrowResult(requestCode, resultCode, data)
    }
}
