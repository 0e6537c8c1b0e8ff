/*
 * Shows the glucose background-colour tutorial page inside the app-tour navigation graph and picks
 * between two layouts from an app configuration flag. Its WelcomeGlucoseReadingViewModel is scoped
 * to that graph, so other destinations in the graph share the same instance. Back presses from the
 * system or the toolbar arrow reach the view model through processBackPressed rather than
 * navigating directly. Navigation to the glucose tutorial happens only when the observed
 * backgroundColorTutorial stream delivers BackgroundColorTutorialShow. The Next button goes
 * straight to the trend arrow tutorial.
 */
package com.renlalio.trident.app.ui.tutorials.glucosereadings.view

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.tutorials.glucosereadings.viewModel.WelcomeGlucoseReadingViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.freestylelibre3.app.es.R
import databinding.FragmentGlucoseBgColorTutorialBinding
import app.glucose2.GlucoseSettingsProvider

class GlucoseBGColorTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: FragmentGlucoseBgColorTutorialBinding

    private val welcomeGlucoseReadingViewModel: WelcomeGlucoseReadingViewModel by navGraphViewModels(R.id.tutorial_apptour_graph)

    /**
     * Events other than BackgroundColorTutorialShow are ignored here.
     */
    private val glucoseBackgroundColorTutorialEventObserver = Observer<WelcomeGlucoseReadingViewModel.BackgroundColorTutorialEvent> {
        when (it) {
            WelcomeGlucoseReadingViewModel.BackgroundColorTutorialEvent.BackgroundColorTutorialShow -> handleBackgroundColorEvent()
            else -> Unit
        }
    }

    /**
     * These are private extension functions on the fragment. Because they sit in its companion,
     * they can still call the fragment's private processBackPressed and use its navController.
     */
    companion object {
        private fun GlucoseBGColorTutorialFragment.handleBackPress() {
            processBackPressed()
        }

        private fun GlucoseBGColorTutorialFragment.handleBackgroundColorEvent() {
            NavigationHelper.navigateToTutorialAppTour(
                navController, "MY_GLUCOSE_TUTORIAL_FRAGMENT"
            )
        }

        private fun GlucoseBGColorTutorialFragment.navigateToTrendArrowTutorial(view: View) {
            NavigationHelper.navigateToTutorialAppTour(
                navController, "TREND_ARROW_TUTORIAL_FRAGMENT"
            )
        }
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing the fragment as lifecycle owner keeps the callback active only while this
        // fragment is started. While active it replaces the dispatcher's default back handling, so
        // system back goes through processBackPressed just like the toolbar arrow.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            handleBackPress()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is lateinit and assigned only here, so setupViews and setupNextButton must
        // run after this, as they do from onViewCreated.
        binding = FragmentGlucoseBgColorTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupNextButton()
        // This runs after setupViews has attached the observer, so whatever it publishes to
        // backgroundColorTutorial reaches this view's observer.
        welcomeGlucoseReadingViewModel.navigateToBackgroundColorTutorial()
    }

    private fun setupViews() {
        binding.toolbar.toolbarLayout.showLogoWithMenu(
            this,
            R.drawable.ic_toolbar_logo,
            R.drawable.ic_arrow_back
        )
        binding.txtGlucoseBGTutorial.text = getString(R.string.backgroundGlucoseColorsDetail)
        binding.txtBGGlucoseTutorialHeader.text = getString(R.string.backgroundGlucoseColorsTitle)
        welcomeGlucoseReadingViewModel.backgroundColorTutorial.observe(
            viewLifecycleOwner, glucoseBackgroundColorTutorialEventObserver
        )
        // The config value is turned into a string and parsed with toBoolean, which is true only
        // for "true" in any letter case. For example, "TRUE" shows the alternate glucoseBGTutorial
        // layout, while a null result becomes the string "null" and shows the standard
        // glucoseTutorial layout.
        if (AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.AltGlucoseScreens.toString()).toString().toBoolean()) {
            binding.glucoseTutorial.root.visibility = View.GONE
            binding.glucoseBGTutorial.root.visibility = View.VISIBLE
        } else {
            binding.glucoseTutorial.root.visibility = View.VISIBLE
            binding.glucoseBGTutorial.root.visibility = View.GONE
            // TextUtils.equals tolerates a null label. Any label that is not exactly the mgdl
            // string, including null, falls through to the mmol texts.
            if (TextUtils.equals(GlucoseSettingsProvider.getGlucoseSettings().getGlucoseUnitLabel(requireContext()), requireContext().resources.getString(R.string.mgdl))) {
                binding.glucoseTutorial.txtBGHighGlucose.text = getString(R.string.glucoseHighAbove240Mgdl)
                binding.glucoseTutorial.txtBetweenHighRange.text = getString(R.string.glucoseBetweenTarget240Mgdl)
                binding.glucoseTutorial.txtBetweenLowRange.text = getString(R.string.glucoseBetweenTarget70Mgdl)
                binding.glucoseTutorial.txtBGLowGlucose.text = getString(R.string.glucoseLowBelow70Mgdl)

            } else {
                binding.glucoseTutorial.txtBGHighGlucose.text = getString(R.string.glucoseHighAbove240Mmol)
                binding.glucoseTutorial.txtBetweenHighRange.text = getString(R.string.glucoseBetweenTarget240Mmol)
                binding.glucoseTutorial.txtBetweenLowRange.text = getString(R.string.glucoseBetweenTarget70Mmol)
                binding.glucoseTutorial.txtBGLowGlucose.text = getString(R.string.glucoseLowBelow70Mmol)
            }
        }
    }

    private fun setupNextButton() {
        binding.btnNext.setOnClickListener {
            navigateToTrendArrowTutorial(it)
        }
    }

    /**
     * This does not pop or navigate by itself; it only notifies the shared view model.
     */
    private fun processBackPressed() {
        welcomeGlucoseReadingViewModel.showBackgroundColorTutorial()
    }
}
