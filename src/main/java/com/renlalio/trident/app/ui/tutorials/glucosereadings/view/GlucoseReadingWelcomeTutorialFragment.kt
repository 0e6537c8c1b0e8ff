/*
 * Shows a looping animation on the welcome step of the glucose readings tutorial and sends the
 * user onward through NavigationHelper. The view model is scoped to the tutorial app tour
 * navigation graph, so other fragments in that graph share one instance and its LiveData.
 * onViewCreated attaches the event observer before it calls the view model. Back presses, from the
 * system button or the toolbar arrow, only call the view model, and any navigation that follows
 * comes from the observer. The Next button navigates directly, without going through the view
 * model.
 */
package com.renlalio.trident.app.ui.tutorials.glucosereadings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.tutorials.glucosereadings.viewModel.WelcomeGlucoseReadingViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.airbnb.lottie.LottieDrawable
import com.freestylelibre3.app.es.R
import databinding.GlucoseReadingWelcomeTutorialBinding

class GlucoseReadingWelcomeTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    /**
     * Assigned in onCreateView; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: GlucoseReadingWelcomeTutorialBinding

    // Lazy loading the NavBackstack entry and view model to share with other fragments.
    private val viewModel: WelcomeGlucoseReadingViewModel by navGraphViewModels(R.id.tutorial_apptour_graph)

    // Observers for Tutorial Event LiveData
    private val continuousGlucoseReadingsTutorialEventObserver = Observer<WelcomeGlucoseReadingViewModel.ContinuousReadingsTutorialEvent> { event ->
        when(event) {
            // Only ContinuousReadingsTutorialShow leads to navigation, and the else branch ignores
            // every other event value.
            WelcomeGlucoseReadingViewModel.ContinuousReadingsTutorialEvent.ContinuousReadingsTutorialShow -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "WELCOME_TUTORIAL_FRAGMENT")
            }
            else -> {}
        }
    }

    //region Android ESS Methods -------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register a callback to process pressing the back button
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            // The callback is bound to this fragment's lifecycle, so it handles back only while
            // the fragment is at least started, and it is removed once the fragment is destroyed.
            processBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = GlucoseReadingWelcomeTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbarAndAnimation()
        setupNextButton()
        // Called last, after setupToolbarAndAnimation has attached the observer for the view
        // model's event.
        viewModel.navigateToContinuousGlucoseReading()
    }
    //endregion

    //region Toolbar -------------------------------------------------------------------------------
    /**
     * This is the back arrow on the action bar
     */
    override fun onNavigationClick() = processBackPressed()
    //endregion

    //region Private Methods -----------------------------------------------------------------------
    // Configure the toolbar with the correct icons and listener callbacks
    private fun setupToolbarAndAnimation() {
            binding.toolbar.toolbarLayout.showLogoWithMenu(this, R.drawable.ic_toolbar_logo, R.drawable.ic_arrow_back)
            binding.lottieAnimationView.apply {
                setAnimation(R.raw.continous_glucose_readings)
                // INFINITE keeps the animation looping for as long as the view shows it.
                repeatCount = LottieDrawable.INFINITE
            }
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so a
        // recreated view does not leave a second active observer behind.
        viewModel.continuousReadingsTutorial.observe(viewLifecycleOwner, continuousGlucoseReadingsTutorialEventObserver)
    }

    // Configure the next button
    private fun setupNextButton() {
            binding.btnNext.setOnClickListener {
                NavigationHelper.navigateToTutorialAppTour(navController, "MY_GLUCOSE_TUTORIAL_FRAGMENT")
            }
    }

    private fun processBackPressed() {
        // Back does not navigate here; moving away depends on the view model delivering
        // ContinuousReadingsTutorialShow to the observer above.
        viewModel.showWelcomeTutorial()
    }
    //endregion
}
