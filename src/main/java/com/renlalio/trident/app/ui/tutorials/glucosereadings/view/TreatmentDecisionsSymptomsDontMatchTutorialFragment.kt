/*
 * Shows one page of the app-tour tutorial and leaves every navigation choice to the shared view
 * model. The Next button, the toolbar back arrow and the system back key only call into the view
 * model, which answers through a LiveData of TreatmentDecisionSymptomsEvent. onViewModelEvent
 * turns each event into a move to another tutorial page, a launch of the app settings screen, or
 * an exit to home or sensor activation. The observer is registered in onViewCreated before
 * navigateToSensorDoesNotMatchTreatmentDecisions is called, and settings results come back through
 * onActivityResult to the view model.
 */
package com.renlalio.trident.app.ui.tutorials.glucosereadings.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import databinding.TreatmentDecisionsTutorialBinding
import startup.StartUpManager

class TreatmentDecisionsSymptomsDontMatchTutorialFragment : AbbottBaseFragment(),
    AppToolbar.ToolbarListener {

    private lateinit var binding: TreatmentDecisionsTutorialBinding

    /**
     * Scoped to tutorial_apptour_graph, so every tutorial page inside that graph shares this one
     * instance and its state, and it can only be reached while that graph is on the back stack.
     */
    private val welcomeGlucoseReadingViewModel: WelcomeGlucoseReadingViewModel by navGraphViewModels(
        R.id.tutorial_apptour_graph
    )

    /**
     * Held as a single instance that forwards each emitted event to onViewModelEvent.
     */
    private val treatmentDecisionsSymptomsDontMatchTutorialObserver =
        Observer<WelcomeGlucoseReadingViewModel.TreatmentDecisionSymptomsEvent> { event ->
            onViewModelEvent(event)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses this fragment as lifecycle owner, so the callback is active only while the fragment
        // is started and is removed when it is destroyed. Back then goes to the view model instead
        // of popping the back stack.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = TreatmentDecisionsTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
        // Observing with viewLifecycleOwner ends the observation with the view rather than the
        // fragment, so a recreated view does not leave an earlier registration active.
        welcomeGlucoseReadingViewModel.treatmentDecisionSymptomsDontMatchTutorial.observe(
            viewLifecycleOwner,
            treatmentDecisionsSymptomsDontMatchTutorialObserver
        )
        // Runs after observe, so an event posted in response reaches the observer registered just
        // above.
        welcomeGlucoseReadingViewModel.navigateToSensorDoesNotMatchTreatmentDecisions()
    }

    private fun bindViews() = with(binding) {
        // Passing the fragment as listener routes the back arrow to onNavigationClick and the
        // action item to onActionClick.
        toolbar.toolbarLayout.showLogoWithMenu(
            this@TreatmentDecisionsSymptomsDontMatchTutorialFragment,
            R.drawable.ic_toolbar_logo,
            R.drawable.ic_arrow_back
        )

        txtTreatmentDecisionsTutorial.setText(getString(R.string.treatmentDecisionsTest))
        imgTreatmentDecisions.scaleType = ImageView.ScaleType.CENTER_CROP
        imgTreatmentDecisions.setImageResource(2131230901)

        // The click only reports to the view model, and the resulting screen change arrives later
        // as an event.
        btnNext.setOnClickListener { view ->
            welcomeGlucoseReadingViewModel.processTreatmentDecisionSymptomsDontMatchTutorial()
        }
    }

    private fun onViewModelEvent(
        event: WelcomeGlucoseReadingViewModel.TreatmentDecisionSymptomsEvent
    ) {
        // Five branches pass a destination name string to NavigationHelper and move to that
        // tutorial page. SymptomsRequest and SymptomsLoggedIn are handled differently.
        when (event) {
            is WelcomeGlucoseReadingViewModel.TreatmentDecisionSymptomsEvent.SymptomsSensorIncomplete -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController, "VITAMIN_C_TUTORIAL_FRAGMENT"
                )
            }

            is WelcomeGlucoseReadingViewModel.TreatmentDecisionSymptomsEvent.SymptomsSensorResults -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController, "ALARMS_TUTORIAL_FRAGMENT"
                )
            }

            is WelcomeGlucoseReadingViewModel.TreatmentDecisionSymptomsEvent.SymptomsSensorAvailable -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController, "PHONE_SETTINGS_TUTORIAL_FRAGMENT"
                )
            }

            is WelcomeGlucoseReadingViewModel.TreatmentDecisionSymptomsEvent.SymptomsNonActionable -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController, "TREATMENT_DECISIONS_NON_ACTIONABLE_TUTORIAL_FRAGMENT"
                )
            }

            is WelcomeGlucoseReadingViewModel.TreatmentDecisionSymptomsEvent.SymptomsTrendArrow -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController, "TREND_ARROW_TUTORIAL_FRAGMENT"
                )
            }

            is WelcomeGlucoseReadingViewModel.TreatmentDecisionSymptomsEvent.SymptomsRequest -> {
                // Opens the app settings screen with the request code carried by the event, and
                // that same code comes back in onActivityResult.
                startActivityForResult(PermissionUtils.getAppSettingsIntent(), event.requestCode)
            }

            is WelcomeGlucoseReadingViewModel.TreatmentDecisionSymptomsEvent.SymptomsLoggedIn -> {
                // Leave the tutorial and continue to home or to sensor activation
                tridentMainViewModel.settleUiAtPostWelcome()
                // Pops up to and including nav_graph, so the tutorial pages are cleared and back
                // from the next screen cannot return here.
                val navOptions = NavOptions.Builder().setPopUpTo(R.id.nav_graph, true).build()
                val sensorActivationDestination = StartUpManager.getStartDestination()
                // A start destination of "HOME_FRAGMENT" goes home with no arguments. Any other
                // value, for example one naming a sensor step, goes to sensor activation and is
                // passed on under "sensorActivationDestination".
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
        // Back never pops this fragment directly. The view model decides, and the answer comes
        // through the event stream.
        welcomeGlucoseReadingViewModel.onSymptomsDontMatchTutorialRequested()
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    /**
     * Delegates to the default onActionClick of AppToolbar.ToolbarListener.
     */
    override fun onActionClick() = super<AppToolbar.ToolbarListener>.onActionClick()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every activity result, not only the settings request, and the view model tells
        // them apart by requestCode.
        welcomeGlucoseReadingViewModel.handleSymptomsDontMatchResult(requestCode, resultCode, data)
    }
}
