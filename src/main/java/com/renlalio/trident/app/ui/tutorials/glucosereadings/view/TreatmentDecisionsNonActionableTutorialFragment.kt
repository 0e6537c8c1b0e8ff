/*
 * Shows one step of the app tour tutorial: a message plus a graphic picked by the user's glucose
 * unit. Next, system back, toolbar back and activity results are all passed to a view model shared
 * across the tutorial graph. The view model answers through a LiveData of events, observed once
 * the view exists. handleViewModelState turns each event into a move to another tutorial screen,
 * an app-settings launch, or leaving the tour for home or sensor activation.
 */
package com.renlalio.trident.app.ui.tutorials.glucosereadings.view

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import app.glucose2.GlucoseSettingsProvider
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.tutorials.glucosereadings.viewModel.WelcomeGlucoseReadingViewModel
import com.renlalio.trident.app.ui.tutorials.glucosereadings.viewModel.WelcomeGlucoseReadingViewModel.TreatmentDecisionNonActionableEvent
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.PermissionUtils
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import startup.StartUpManager
import databinding.TreatmentDecisionsTutorialBinding

class TreatmentDecisionsNonActionableTutorialFragment :
    AbbottBaseFragment(),
    AppToolbar.ToolbarListener {
    /**
     * Set in onCreateView, so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: TreatmentDecisionsTutorialBinding

    // Shared with the other tutorial screens of the app tour graph
    private val welcomeGlucoseReadingViewModel: WelcomeGlucoseReadingViewModel by navGraphViewModels(R.id.tutorial_apptour_graph)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this fragment's lifecycle, so the callback only intercepts back while the
        // fragment is started and is removed when it is destroyed; default back navigation is
        // replaced by the view model route.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflate the layout for this fragment
        binding =
            TreatmentDecisionsTutorialBinding.inflate(
                inflater,
                container,
                false,
            )
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        welcomeGlucoseReadingViewModel.apply {
            // Uses the view's lifecycle, so events stop being delivered once the view is destroyed
            // even if the fragment lives on in the back stack.
            treatmentDecisionNonActionableTutorial.observe(
                viewLifecycleOwner,
                treatmentDecisionsNonActionableTutorialObserver,
            )
            navigateToNonActionableTreatmentDecisions()
        }
    }

    private fun setupViews() {
        binding.toolbar.toolbarLayout.showLogoWithMenu(
            this,
            R.drawable.ic_toolbar_logo,
            R.drawable.ic_arrow_back,
        )

        binding.txtTreatmentDecisionsTutorial.text =
            getString(R.string.check_bg_tutorial_msg)

        val glucoseUnit = GlucoseSettingsProvider.getGlucoseUnit()

        // Compares localized display strings: a unit shown as the mg/dL string gets the mg
        // graphic, and every other unit falls to the mmol graphic.
        if (TextUtils.equals(glucoseUnit.getDisplayName(requireContext()), resources.getString(R.string.mgdl))) {
            binding.imgTreatmentDecisions.setImageResource(R.drawable.ic_treatment_decisions_graphic_mgd)
        } else {
            binding.imgTreatmentDecisions.setImageResource(R.drawable.ic_treatment_decisions_graphic_mmol_period)
        }
        binding.btnNext.setOnClickListener {
            // Next does not navigate here; the view model decides the outcome and emits an event
            // back through the observer.
            welcomeGlucoseReadingViewModel.processTreatmentDecisionNonActionableTutorial()
        }
    }

    /**
     * One instance is reused across view recreations; LiveData drops the registration tied to a
     * destroyed view lifecycle, so observing again with the new owner does not conflict.
     */
    private val treatmentDecisionsNonActionableTutorialObserver =
        Observer<TreatmentDecisionNonActionableEvent> {
            handleViewModelState(it)
        }

    private fun handleViewModelState(state: TreatmentDecisionNonActionableEvent) {
        when (state) {
            TreatmentDecisionNonActionableEvent.NonActionableSensorIncomplete -> {
                // The string key names the tutorial screen that NavigationHelper opens inside the
                // app tour.
                NavigationHelper.navigateToTutorialAppTour(navController, "TREATMENT_DECISIONS_SYMPTOMS_DO_NOT_MATCH_TUTORIAL_FRAGMENT")
            }
            TreatmentDecisionNonActionableEvent.NonActionableSymptoms -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "VITAMIN_C_TUTORIAL_FRAGMENT")
            }
            TreatmentDecisionNonActionableEvent.NonActionableSensorResults -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "ALARMS_TUTORIAL_FRAGMENT")
            }

            TreatmentDecisionNonActionableEvent.NonActionableSensorAvailable -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "PHONE_SETTINGS_TUTORIAL_FRAGMENT")
            }
            TreatmentDecisionNonActionableEvent.NonActionableTrendArrow -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "TREND_ARROW_TUTORIAL_FRAGMENT")
            }
            is TreatmentDecisionNonActionableEvent.NonActionableRequest -> {
                // The request code carried by the event returns in onActivityResult, which hands
                // it back to the view model.
                startActivityForResult(PermissionUtils.getAppSettingsIntent(), state.requestCode)
            }
            TreatmentDecisionNonActionableEvent.NonActionableLoggedIn -> {
                tridentMainViewModel.settleUiAtPostWelcome()
                val navOptions =
                    NavOptions.Builder()
                        .setPopUpTo(R.id.nav_graph, inclusive = true)
                        .build()
                val destination = StartUpManager.getStartDestination()
                val bundle: Bundle?
                val destinationId: Int
                // For example "HOME_FRAGMENT" opens home with no arguments, while any other value
                // opens sensor activation and passes that value on under
                // "sensorActivationDestination".
                if (destination == "HOME_FRAGMENT") {
                    // Navigate to Home
                    bundle = null
                    destinationId = R.id.action_global_homeFragment
                } else {
                    // Navigate to sensor activation, passing the start destination
                    bundle = Bundle()
                    bundle.putString("sensorActivationDestination", destination)
                    destinationId = R.id.action_global_sensor_activation
                }

                navController.navigateTo(destinationId, bundle, navOptions)
            }
        }
    }

    private fun processBackPressed() {
        // Back does not pop the stack directly; the view model's resulting event is handled by
        // handleViewModelState like any other.
        welcomeGlucoseReadingViewModel.onNonActionableTrendArrowSelected()
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded whatever its request code; the view model decides which ones
        // it handles.
        welcomeGlucoseReadingViewModel.handleTreatmentDecisionNonActionableResult(requestCode, resultCode, data)
    }
}
