/*
 * Shows the welcome screen of the glucose-readings tutorial, where the back press does nothing and
 * the user leaves only through one of two buttons. The view is inflated into a binding, then
 * onViewCreated wires both buttons and starts the view model shared across the tutorial app tour
 * graph. Both clicks pass NavigationHelper the same nav controller and differ only in the
 * destination key.
 */
package com.renlalio.trident.app.ui.tutorials.glucosereadings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.tutorials.glucosereadings.viewModel.WelcomeGlucoseReadingViewModel
import com.renlalio.trident.app.util.NavigationHelper
import com.freestylelibre3.app.es.R
import databinding.WelcomeTutorialBinding

class WelcomeTutorialFragment : AbbottBaseFragment() {

    private lateinit var binding: WelcomeTutorialBinding

    /**
     * Scoped to the tutorial_apptour_graph back stack entry, so every screen in that graph shares
     * one instance, and the graph must be on the back stack when this is first read.
     */
    private val welcomeGlucoseReadingViewModel: WelcomeGlucoseReadingViewModel by navGraphViewModels(R.id.tutorial_apptour_graph)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle, so it intercepts back presses only
        // while the fragment is started and is removed once the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            // Back presses are consumed and ignored on this screen
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Assigned here before onViewCreated runs, which the setup methods rely on; attachToRoot
        // is false because the fragment manager adds the root itself.
        binding = WelcomeTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupGetStartedButton()
        setupSafetyInformation()

        // Called after the listeners are set, and again each time the view is recreated.
        welcomeGlucoseReadingViewModel.navigateToWelcomeTutorial()
    }

    private fun setupGetStartedButton() {
        binding.btnGetStarted.setOnClickListener { onGetStartedClicked(it) }
    }

    private fun onGetStartedClicked(view: View) {
        NavigationHelper.navigateToTutorialAppTour(
            navController,
            "GLUCOSE_READING_WELCOME_TUTORIAL_FRAGMENT",
        )
    }

    private fun setupSafetyInformation() {
        // A missing value, or one that isn't a String, casts to null, so the link is hidden.
        val demoModeEnabled = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.EnableSafetyInformation.toString()) as? String
        if ("true" == demoModeEnabled) {
            binding.txtSafetyInformation.visibility = View.VISIBLE
        } else {
            binding.txtSafetyInformation.visibility = View.GONE
        }
        binding.txtSafetyInformation.setOnClickListener { onSafetyInformationClicked(it) }
    }

    private fun onSafetyInformationClicked(view: View) {
        NavigationHelper.navigateToTutorialAppTour(
            navController,
            "USER_MANUAL_TUTORIAL_FRAGMENT"
        )
    }
}
