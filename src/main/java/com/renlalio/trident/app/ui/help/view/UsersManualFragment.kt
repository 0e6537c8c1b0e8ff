/*
 * Shows a help document in a web view, choosing it by the ACTION_GUIDE_TYPE argument. Four guide
 * types are fetched through the labeling service's labeling-resource lookup and "USER_GUIDE"
 * through its user manual lookup. Each fetch runs on the IO dispatcher, and the local path it
 * returns is loaded as a file URL. A null result shows an error dialog, and tapping OK logs an
 * "app_error" analytics event. For safety information, the system back button and the toolbar back
 * action both use isSafetyInfoNavigation to choose between popping the back stack and resetting
 * navigation through NavigationHelper.
 */
package com.renlalio.trident.app.ui.help.view

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager.TridentMainActivityStage
import com.renlalio.trident.app.frameworks.ui.fragments.WebViewFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import app.units2.GlucoseUnit
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.popBackStackLogged
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import helpdata.CurrentScreenTracker
import helpdata.CurrentScreenTracker.ScreenType

class UsersManualFragment : WebViewFragment() {

    override fun setupToolbar() {
        // TITLE and ACTION_GUIDE_TYPE must be in the arguments, because the !! here and in the
        // other readers throws a NullPointerException when either is missing.
        val title = arguments?.getString("TITLE")!!

        binding.toolbar.toolbarLayout.setPageTitleWithBackAction(this, title, R.drawable.ic_arrow_back)

        val actionGuideType: String = arguments?.getString("ACTION_GUIDE_TYPE")!!

        if (actionGuideType == "safety_information") {
            // Passing this fragment as owner ties the callback to its lifecycle. It is registered
            // only for safety information, and other guide types keep the default back handling.
            requireActivity().onBackPressedDispatcher.addCallback(this) {
                if (isSafetyInfoNavigation())
                    navController.popBackStackLogged()
                else NavigationHelper.navigateToNavGraph(navController)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts after super.onViewCreated so the binding and web view are already set up.
        loadGuideFromArguments()
    }

    private fun loadLabelingResource(guideType: String) {
        lifecycleScope.launch {
            binding.loadingProgressBar.show()
            // After withContext returns, the coroutine resumes on lifecycleScope's main
            // dispatcher, so the view calls below run on the main thread.
            val labelingResponse = withContext(Dispatchers.IO) {
                serviceDirectory.labelingService
                    .getLabelingResource(guideType)
            }
            binding.loadingProgressBar.hide()

            if (labelingResponse.htmlPath != null) {
                binding.abbottWebView.loadUrl("file://${labelingResponse.htmlPath}")
            } else {
                hideProgressBar()
                requireContext().showDialog {
                    setMessage(getString(R.string.defaultNetworkErrorMessage))
                    setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                        val params: Bundle =
                            Bundle().apply {
                                putString("app_error_reason", "ns_unreachable")
                        }
                        // The event is logged only when the user taps OK, not when the dialog
                        // appears, and its reason is always "ns_unreachable".
                        ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", params)
                    }
                }
            }
        }
    }

    private fun loadUserGuide() {
        lifecycleScope.launch {
            binding.loadingProgressBar.show()
            val userManualDoc =
                withContext(Dispatchers.IO) {
                    // The user manual is chosen by the unit the user reads glucose in ("mg" or
                    // "mmol"). A null result shows the same error dialog as the labeling path.
                    serviceDirectory.labelingService.getUserManual(
                        SettingsManager.glucoseUnit?.let { if (it == GlucoseUnit.MG_PER_DECILITER) "mg" else "mmol" }.orEmpty())
                }
            binding.loadingProgressBar.hide()

            if (userManualDoc != null) {
                binding.abbottWebView.loadUrl("file:///${userManualDoc}")
            } else {
                hideProgressBar()
                requireContext().showDialog {
                    setMessage(getString(R.string.defaultNetworkErrorMessage))
                    setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                        val params: Bundle =
                            Bundle().apply {
                                putString("app_error_reason", "ns_unreachable")
                            }
                        ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", params)
                    }
                }
            }
        }
    }

    private fun loadGuideFromArguments() {
        val actionGuideType: String = arguments?.getString("ACTION_GUIDE_TYPE")!!
        // A value that matches no branch loads nothing, so the web view stays empty and no
        // progress bar or dialog is shown.
        when (actionGuideType) {
            "quick_start_guide" -> loadLabelingResource(actionGuideType)
            "quick_reference_guide" -> loadLabelingResource(actionGuideType)
            "product_insert" -> loadLabelingResource(actionGuideType)
            "safety_information" -> loadLabelingResource(actionGuideType)
            "USER_GUIDE" -> loadUserGuide()
        }
    }

    override fun onNavigationClick() {
        val actionGuideType: String = arguments?.getString("ACTION_GUIDE_TYPE")!!
        if (actionGuideType == "safety_information") {
            // This makes the same choice as the back callback registered in setupToolbar, so the
            // toolbar arrow and the system back button behave alike for safety information.
            if (isSafetyInfoNavigation())
                navController.popBackStackLogged()
            else NavigationHelper.navigateToNavGraph(navController)
        } else {
            onBackPressed()
        }
    }

    /**
     * True only when the main activity manager is in the NavigateHelp stage and the tracked
     * current screen is SafetyInfo. In that case the back stack is popped, and in every other case
     * navigation goes back to the nav graph.
     */
    fun isSafetyInfoNavigation(): Boolean {
        return Bootstrapper.getTridentMainActivityManager().tridentMainActivityStage == TridentMainActivityStage.NavigateHelp &&
                CurrentScreenTracker.getCurrentScreen() == ScreenType.SafetyInfo
    }


}
