/*
 * Shows a glucose reading explanation with a colored callout and an example image that matches the
 * user's glucose unit, then moves the user on through NavigationHelper. It shares the view model
 * scoped to the tutorial app tour navigation graph with the other fragments in that graph. Setup
 * in onViewCreated styles the views, attaches the event observer and only then calls the view
 * model. Back presses from the system button or the toolbar arrow only call the view model. The
 * actual navigation then happens in the observer when CurrentGlucoseTutorialShow arrives. The Next
 * button navigates directly.
 */
package com.renlalio.trident.app.ui.tutorials.glucosereadings.view

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.tutorials.glucosereadings.viewModel.WelcomeGlucoseReadingViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.GlucoseReadingTextFormatter
import com.renlalio.trident.app.util.NavigationHelper
import com.freestylelibre3.app.es.R
import app.units2.GlucoseUnit
import databinding.MyGlucoseTutorialBinding
import app.glucose2.GlucoseSettingsProvider

/**
 * Second part of the tutorial on how to read My Glucose
 */
class MyGlucoseTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    /**
     * Set in onCreateView; it must not be read before that call.
     */
    private lateinit var binding: MyGlucoseTutorialBinding

    // Lazy loading the NavBackstack entry and view model to share with other fragments.
    private val viewModel: WelcomeGlucoseReadingViewModel by navGraphViewModels(R.id.tutorial_apptour_graph)

    // Observers for Tutorial Event LiveData
    private val currentGlucoseReadingTutorialEventObserver = Observer<WelcomeGlucoseReadingViewModel.CurrentGlucoseTutorialEvent> { event ->
        when(event) {
            // Only CurrentGlucoseTutorialShow triggers navigation, to the app tour destination
            // named GLUCOSE_READING_WELCOME_TUTORIAL_FRAGMENT; other values are ignored.
            WelcomeGlucoseReadingViewModel.CurrentGlucoseTutorialEvent.CurrentGlucoseTutorialShow -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "GLUCOSE_READING_WELCOME_TUTORIAL_FRAGMENT")
            }
            else -> {}
        }
    }

    //region Android ESS Methods -------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register a callback to process pressing the back button
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            // Bound to the fragment's lifecycle, this callback is active only while the fragment
            // is started and is removed when it is destroyed.
            processBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = MyGlucoseTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbarAndAnimation()
        setupNextButton()
        // Runs after the observer is attached in setupToolbarAndAnimation.
        viewModel.navigateToCurrentGlucoseReading()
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
        // Inside run, this is the binding, so the toolbar listener has to name the fragment
        // explicitly.
        binding.run {
            toolbar.toolbarLayout.showLogoWithMenu(this@MyGlucoseTutorialFragment, R.drawable.ic_toolbar_logo, R.drawable.ic_arrow_back)
            txtGlucoseTutorialHeader.text = getString(R.string.myGlucoseExplanationTopText)
            txtBGGlucoseTitle.run {
                visibility = View.VISIBLE
                // Inside the nested run, this is the TextView, so the blue color is read from the
                // fragment's resources through the qualified reference.
                text = GlucoseReadingTextFormatter.formatWithColor(
                    getString(R.string.myGlucoseExplanationResultCallouts),
                    ResourcesCompat.getColor(this@MyGlucoseTutorialFragment.resources, R.color.blue, null)
                )
            }
            imgMyGlucoseBg.run {
                visibility = View.VISIBLE

                // Get the user's preferred glucose units
                val currentUnits: GlucoseUnit = GlucoseSettingsProvider.getGlucoseUnit()

                // Get the display string defined for the units
                val currentUnitsString = currentUnits.getDisplayName(requireContext())


                // The image choice rests on a text comparison. If the unit's display name equals
                // the R.string.mgdl text, the mg/dL image is used. Any other name, whether an mmol
                // name or anything unexpected, falls through to the mmol image.
                if (TextUtils.equals(currentUnitsString, requireContext().resources.getString(R.string.mgdl))) {
                    setBackgroundResource(R.drawable.ic_glucose_readings_mgd)
                } else {
                    setBackgroundResource(R.drawable.ic_glucose_readings_mmol)
                }
            }
        }
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, so
        // recreating the view does not stack observers.
        viewModel.currentGlucoseTutorial.observe(viewLifecycleOwner, currentGlucoseReadingTutorialEventObserver)
    }

    // Configure the next button
    private fun setupNextButton() {
        binding.run {
            btnNext.setOnClickListener {
                // Moves forward directly, without waiting for a view model event.
                NavigationHelper.navigateToTutorialAppTour(navController, "GLUCOSE_BG_COLOR_TUTORIAL_FRAGMENT")
            }
        }
    }

    private fun processBackPressed() {
        // Back does not navigate here; leaving this screen depends on the view model delivering
        // CurrentGlucoseTutorialShow to the observer above.
        viewModel.showCurrentGlucoseTutorial()
    }
    //endregion
}
