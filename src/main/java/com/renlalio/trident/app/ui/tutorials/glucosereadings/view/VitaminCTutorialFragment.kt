/*
 * Shows the vitamin C warning step of the tutorial tour and leaves every decision to
 * WelcomeGlucoseReadingViewModel, shared by all screens in the tour graph. User input (Next,
 * system Back, toolbar back) and activity results go to the ViewModel, which answers with
 * VitaminCTutorialEvent values on vitaminCTutorial; the observer turns each event into navigation.
 * Most events re-enter the tour through TutorialAppTourEntryPointFragment keys, one launches an
 * activity for a result, and one leaves the tour for home or sensor activation. onViewCreated
 * registers the observer before calling navigateToVitaminCTutorial.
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
import startup.StartUpManager
import databinding.FragmentVitaminCTutorialBinding

class VitaminCTutorialFragment : AbbottBaseFragment(),
        AppToolbar.ToolbarListener {

    /**
     * Scoped to the tutorial_apptour_graph back-stack entry, so the same instance and its state
     * are shared across tour screens and cleared when the graph is popped.
     */
    private val welcomeGlucoseReadingViewModel by navGraphViewModels<WelcomeGlucoseReadingViewModel>(R.id.tutorial_apptour_graph)
    /**
     * Set in onCreateView; any access before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentVitaminCTutorialBinding

    /**
     * The event-to-screen mapping does not follow the event names one to one, e.g. VitaminCShow
     * opens the trend-arrow screen and VitaminCSensorResults opens the alarms screen.
     */
    private val vitaminCTutorialObserver: Observer<WelcomeGlucoseReadingViewModel.VitaminCTutorialEvent> =
            Observer { event ->
                when (event) {
                    is WelcomeGlucoseReadingViewModel.VitaminCTutorialEvent.VitaminCRequest -> {
                        // The request code comes from the event and comes back through
                        // onActivityResult to the ViewModel, which can match the result to this
                        // request.
                        startActivityForResult(PermissionUtils.getAppSettingsIntent(), event.requestCode)
                    }

                    WelcomeGlucoseReadingViewModel.VitaminCTutorialEvent.VitaminCSensorAvailable -> {
                        tridentMainViewModel.settleUiAtPostWelcome()
                        // Popping up to and including tutorial_apptour_graph removes the whole
                        // tour, and with it the graph-scoped ViewModel, so Back from the next
                        // screen cannot return into the tutorial.
                        val navOptions: NavOptions = NavOptions.Builder()
                            .setPopUpTo(R.id.tutorial_apptour_graph, true)
                            .build()
                        val destination = StartUpManager.getStartDestination()
                        val bundle: Bundle?
                        val resId: Int
                        // Home goes straight to the home screen; any other destination enters sensor activation
                        if (destination == "HOME_FRAGMENT") {
                            bundle = null
                            resId = R.id.action_global_homeFragment
                        } else {
                            // The start destination is forwarded unchanged, e.g. a value "X"
                            // reaches sensor activation with sensorActivationDestination set to
                            // "X".
                            bundle = Bundle().apply {
                                putString("sensorActivationDestination", destination)
                            }
                            resId = R.id.action_global_sensor_activation
                        }
                        navController.navigateTo(
                            resId,
                            bundle,
                            navOptions
                        )
                    }

                    WelcomeGlucoseReadingViewModel.VitaminCTutorialEvent.VitaminCShow -> {
                        // The entry-point stub resolves this key to its action and then pops
                        // itself off the back stack.
                        NavigationHelper.navigateToTutorialAppTour(
                            navController,
                            TutorialAppTourEntryPointFragment.TREND_ARROW_TUTORIAL_FRAGMENT
                        )
                    }

                    WelcomeGlucoseReadingViewModel.VitaminCTutorialEvent.VitaminCNonActionable -> {
                        NavigationHelper.navigateToTutorialAppTour(
                            navController,
                            TutorialAppTourEntryPointFragment.PHONE_SETTINGS_TUTORIAL_FRAGMENT
                        )
                    }

                    WelcomeGlucoseReadingViewModel.VitaminCTutorialEvent.VitaminCSensorNotMatch -> {
                        NavigationHelper.navigateToTutorialAppTour(
                            navController,
                            TutorialAppTourEntryPointFragment.TREATMENT_DECISIONS_NON_ACTIONABLE_TUTORIAL_FRAGMENT
                        )
                    }

                    WelcomeGlucoseReadingViewModel.VitaminCTutorialEvent.VitaminCLoggedIn -> {
                        NavigationHelper.navigateToTutorialAppTour(
                            navController,
                            TutorialAppTourEntryPointFragment.TREATMENT_DECISIONS_SYMPTOMS_DO_NOT_MATCH_TUTORIAL_FRAGMENT
                        )
                    }

                    WelcomeGlucoseReadingViewModel.VitaminCTutorialEvent.VitaminCSensorResults -> {
                        NavigationHelper.navigateToTutorialAppTour(
                            navController,
                            TutorialAppTourEntryPointFragment.ALARMS_TUTORIAL_FRAGMENT
                        )
                    }
                }
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with this fragment as lifecycle owner, so it intercepts system Back only
        // while the fragment is started and is removed when the fragment is destroyed.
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
        binding = FragmentVitaminCTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
        welcomeGlucoseReadingViewModel.navigateToVitaminCTutorial()
    }

    /**
     * The toolbar's back arrow takes the same path as system Back.
     */
    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded whatever its request code; the ViewModel decides which belong
        // to a VitaminCRequest.
        welcomeGlucoseReadingViewModel.handleVitaminCResult(requestCode, resultCode, data)
    }

    private fun bindViews() {
        binding.toolbar.root.visibility = View.VISIBLE
        // Passing this fragment as listener is how toolbar clicks reach onNavigationClick.
        binding.toolbar.toolbarLayout.setup(
                this,
                R.string.modalTitleImportant, R.drawable.ic_arrow_back
        )

        // The params object is assigned back after editing because setting layoutParams triggers a
        // new layout; changing the width field alone would not remeasure the title.
        val itemLayoutParams = binding.toolbar.pageTitle.layoutParams
        itemLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        binding.toolbar.pageTitle.layoutParams = itemLayoutParams


        binding.txtVitaminC.text = getString(R.string.vitaminCWarning)

        binding.btnVitaminCNext.visibility = View.VISIBLE
        binding.btnVitaminCNext.setOnClickListener { welcomeGlucoseReadingViewModel.processVitaminCTutorial() }

        binding.toolbar.pageTitle.visibility = View.VISIBLE
        binding.toolbar.pageTitle.text = getString(R.string.modalTitleImportant)
        // Observing with viewLifecycleOwner stops delivery after onDestroyView and adds a fresh
        // observer each time the view is recreated.
        welcomeGlucoseReadingViewModel.vitaminCTutorial.observe(viewLifecycleOwner, vitaminCTutorialObserver)

    }

    private fun processBackPressed() {
        welcomeGlucoseReadingViewModel.onVitaminCTutorialRequested()
    }
}
