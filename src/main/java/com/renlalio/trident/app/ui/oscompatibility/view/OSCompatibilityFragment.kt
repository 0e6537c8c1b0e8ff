/*
 * Shows whether this phone is compatible, untested or incompatible, and routes the user on from
 * that screen. The status comes from one of two places: the stored status, or a server request
 * whose result arrives later as an event on the shared main view model. Either way,
 * applyCompatibilityStatus fills the image and texts, sends analytics, sets the toolbar and Next
 * button, then shows the content. Button taps, back presses and toolbar clicks go to the
 * fragment's own view model. That view model sends navigation events back, which
 * handleStatusNavigation turns into destinations.
 */
package com.renlalio.trident.app.ui.oscompatibility.view

import compatibility.CompatibilityStatus
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.activity.addCallback
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.ui.oscompatibility.viewModel.OSCompatibilityViewModel
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.core.alarms.TridentMainViewModel
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.repository.SensorBaseRepository
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.Event2
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.popBackStackLogged
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import databinding.OSCompatibilityFragmentBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class OSCompatibilityFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Set in onCreateView, so every method that touches views must run after it.
     */
    private lateinit var binding: OSCompatibilityFragmentBinding

    private val TAG = OSCompatibilityFragment::class.java.name
    /**
     * Scoped to this fragment; it takes user actions and sends back the navigation events.
     */
    private val osCompatibilityViewModel: OSCompatibilityViewModel by viewModels()
    /**
     * Shared by every destination of nav_graph, so it lives as long as that graph, not just this
     * fragment.
     */
    private val startupViewModel: StartupViewModel by navGraphViewModels(R.id.nav_graph)
    /**
     * Handles events from the main view model's flow, including the server result for a fetch
     * started in onViewCreated.
     */
    private val tridentMainActivityEventObserver: (Event2<out TridentMainViewModel.TridentMainActivityEvent>) -> Unit =
        { event ->
            when (event.peekContent()) {
                // peekContent only picks the branch; the work below runs only when
                // getContentIfNotHandled returns non-null, so a repeated event does not run it
                // twice.
                TridentMainViewModel.TridentMainActivityEvent.CompatibilityStatusCheckStarted -> {
                    event.getContentIfNotHandled()?.let {
                        showLoadingState()
                    }
                }

                is TridentMainViewModel.TridentMainActivityEvent.CompatibilityStatusError -> {
                    // On a failed check the progress bar is hidden, but the content views hidden
                    // by showLoadingState are not shown again; the dialog is the only feedback.
                    event.getContentIfNotHandled()?.let {
                        binding.progressBar.hide()
                        val context = requireContext()
                        showDialog(context) {
                            setMessage(getString(R.string.defaultNetworkErrorMessage))
                            setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                                dialog.dismiss()
                                // Disabling Next before leaving stops the user from going on with
                                // no status.
                                binding.btnNextOSCompatibility.isEnabled = false
                                navigateBack()
                            }
                        }
                    }
                }

                is TridentMainViewModel.TridentMainActivityEvent.UpdateCompatibilityScreen -> {
                    event.getContentIfNotHandled()?.let {
                        // The cast is needed because the consumed content is typed as the base
                        // event, even though the branch has already matched this subtype.
                        val screen = it as TridentMainViewModel.TridentMainActivityEvent.UpdateCompatibilityScreen
                        applyCompatibilityStatus(
                            screen.compatibilityStatus,
                            screen.actionCode,
                            screen.calledFromTridentMainActivityOnResume,
                            true
                        )
                    }
                }

                else -> {
                    // no-op
                }
            }
        }
    /**
     * Forwards each view-model navigation event to handleStatusNavigation; it is registered with
     * the view lifecycle in onViewCreated.
     */
    private val osCompatibilityStatusObserver =
        Observer<OSCompatibilityViewModel.NavigationEvent> {
            handleStatusNavigation(it)
        }


    /**
     * Opens the compatibility guide if its configured URL is valid
     */
    private fun openCompatibilityGuide() {
        val url = AppConfigConstKeys.UserSettingsKeys.CompatibilityGuideURL.toString()
        // The guide is opened only when the configured value forms a valid URL; otherwise the tap
        // does nothing.
        val guideURL = AppConfig.retrieveConfigurationForKey(url).toString()
        if (URLUtil.isValidUrl(guideURL)) {
            osCompatibilityViewModel.openGuide()
        }
    }

    /**
     * Hides every content view and the Next button while a request is in flight;
     * showCompatibilityContent later brings back all but Next, whose visibility updateNextButton
     * owns.
     */
    private fun showLoadingState() {
        binding.imageCompatibility.visibility = View.INVISIBLE
        binding.txtCompatibilityGoodBad.visibility = View.INVISIBLE
        binding.txtCompatibilityRemember.visibility = View.INVISIBLE
        binding.btnOpenDetailCompatibilityGuide.visibility = View.INVISIBLE
        binding.btnNextOSCompatibility.visibility = View.INVISIBLE
        binding.progressBar.show()
    }

    /**
     * Listeners are set in onViewCreated, after binding exists.
     */
    private fun setButtonListeners() {
        binding.btnNextOSCompatibility.setOnClickListener {
            onNextButtonClicked(it)
        }

        binding.btnOpenDetailCompatibilityGuide.setOnClickListener {
            onOpenGuideButtonClicked(it)
        }
    }

    private fun onNextButtonClicked(view: View) {
        // Analytics is sent only when the label is Next. That label is set only outside the
        // onResume and post-setup paths, so a tap on the OK label sends nothing here.
        if (binding.btnNextOSCompatibility.text == resources.getString(R.string.next)) {
            val bundle = Bundle()
            val status = CompatibilityStatus.getSavedStatus()
            // If no status is saved, the "exit" value is null.
            bundle.putString("exit", status?.name)
            ServiceDirectory.INSTANCE.getAnalyticsManager().event(
                AnalyticsKeys.AlarmUpdates.ViewCompatibility.key,
                bundle
            )
        }
        osCompatibilityViewModel.onNextClicked()
        // The acceptance flag is set on every tap, whatever the label; updateNextButton clears it
        // again when it shows the OK label.
        Bootstrapper.getAgreementsManager().hasAcceptedOsCompatibility = true
    }

    private fun onOpenGuideButtonClicked(view: View) {
        openCompatibilityGuide()
    }

    private fun navigateBack() {
        osCompatibilityViewModel.onNavigateBack()
    }

    /**
     * Maps each navigation event to one destination; any event not listed is ignored.
     */
    private fun handleStatusNavigation(event: OSCompatibilityViewModel.NavigationEvent) {
        when (event) {
            OSCompatibilityViewModel.NavigationEvent.NavigateToGuide -> {
                navController.navigateTo(R.id.action_OSCompatibilityFragment_to_OSCompatibilityGuideFragment)
            }

            OSCompatibilityViewModel.NavigationEvent.Finish -> {
                // Closes the whole host activity, not just this screen.
                this.activity?.finish()
            }

            OSCompatibilityViewModel.NavigationEvent.ConfirmCountry -> {
                // Both this branch and Login go to the same account graph and pass a
                // start-fragment key.
                NavigationHelper.navigateToLibreViewAccountGraph(
                    navController,
                    "CONFIRM_COUNTRY_FRAGMENT"
                )
            }

            OSCompatibilityViewModel.NavigationEvent.Login -> {
                NavigationHelper.navigateToLibreViewAccountGraph(
                    navController,
                    "LOGIN_FRAGMENT"
                )
            }

            OSCompatibilityViewModel.NavigationEvent.Continue -> {
                // The destination below is chosen only when popBackStackLogged returns false.
                if (!popBackStackLogged(navController)) {
                    tridentMainViewModel.updateDrawerUsername()
                    // Three ways out. A sensor entity exists and the repository also reports one:
                    // go to warm-up. The entity exists but the repository does not report one: go
                    // home. No entity: go to sensor apply.
                    if (SensorEntityManager.getActiveSensor() != null) {
                        if (SensorBaseRepository.hasActiveSensor()) {
                            NavigationHelper.navigateToSensorActivation(
                                navController,
                                "newSensorWarmupFragment"
                            )

                        } else {
                            NavigationHelper.navigateToHomeWithOptions(
                                navController
                            )
                        }
                    } else {
                        NavigationHelper.navigateToSensorActivation(
                            navController,
                            "newSensorApplyFragment"
                        )
                    }
                }
            }

            OSCompatibilityViewModel.NavigationEvent.UnitOfMeasure -> {
                NavigationHelper.navigateToUnitOfMeasurement(navController)
            }

            else -> Unit
        }
    }

    private fun handleBackAction() {
        // The system back press goes to onBackAction, while the toolbar arrow goes to
        // onNavigateBack, so the view model can treat the two differently.
        osCompatibilityViewModel.onBackAction()
    }


    /**
     * Must run before showCompatibilityContent, since that method never touches the Next button.
     */
    private fun updateStatusUi(status: CompatibilityStatus, calledFromTridentMainActivityOnResume: Boolean) {
        updateNextButton(status, calledFromTridentMainActivityOnResume)
        updateToolbar(calledFromTridentMainActivityOnResume)
    }

    private fun updateToolbar(calledFromTridentMainActivityOnResume: Boolean) {
        // During the onResume check of an incomplete compatibility step, the back arrow is
        // removed, so the toolbar offers no way out. In every other case it gets a back action
        // that calls onNavigationClick.
        if (calledFromTridentMainActivityOnResume && !osCompatibilityViewModel.isCompatibilityComplete()) {
            binding.toolbar.toolbarLayout.setPageTitle(getString(R.string.compatibility_header))
            binding.toolbar.navigationIconImageView.visibility = View.GONE
        } else {
            binding.toolbar.toolbarLayout.setPageTitleWithBackAction(
                this,
                getString(R.string.compatibility_header),
                R.drawable.ic_arrow_back
            )
            binding.toolbar.navigationIconImageView.visibility = View.VISIBLE
        }
    }

    /**
     * Show next button if phone is compatible/untested
     *  Hide it if the phone is incompatible or compatibility is already complete*/
    private fun updateNextButton(
        status: CompatibilityStatus,
        calledFromTridentMainActivityOnResume: Boolean
    ) {
        // INCOMPATIBLE always hides Next. Otherwise a completed step hides it too, so Next shows
        // only for COMPATIBLE or UNTESTED before completion.
        if (status != CompatibilityStatus.INCOMPATIBLE) {
            if (osCompatibilityViewModel.isCompatibilityComplete()) {
                binding.btnNextOSCompatibility.visibility = View.GONE
            } else {
                binding.btnNextOSCompatibility.visibility = View.VISIBLE
                //If not called from TridentMainActivity.onResume() and not in post setup - set next
                if (!calledFromTridentMainActivityOnResume && !tridentMainViewModel.isPostSetup()
                ) {
                    binding.btnNextOSCompatibility.text = resources.getString(R.string.next)
                } else {
                    // On this path the earlier acceptance is cleared, so the user must tap OK
                    // again to set it back to true.
                    Bootstrapper.getAgreementsManager().hasAcceptedOsCompatibility = false
                    //Called from TridentMainActivity.onResume() or in post setup
                    binding.btnNextOSCompatibility.text = resources.getString(R.string.ok)
                }
            }
        } else {
            binding.btnNextOSCompatibility.visibility = View.GONE
        }
    }

    /**
     * Leaves the Next button as updateNextButton set it.
     */
    private fun showCompatibilityContent() {
        binding.imageCompatibility.visibility = View.VISIBLE
        binding.txtCompatibilityGoodBad.visibility = View.VISIBLE
        binding.txtCompatibilityRemember.visibility = View.VISIBLE
        binding.btnOpenDetailCompatibilityGuide.visibility = View.VISIBLE
        binding.progressBar.hide()
    }

    /**
     * Fills the image and the two texts for the status, sends at most one analytics event, then
     * updates the toolbar and Next button and reveals the content. The fetch argument does not
     * change what this method does.
     */
    private fun applyCompatibilityStatus(
        status: CompatibilityStatus,
        actionCode: Int,
        calledFromTridentMainActivityOnResume: Boolean,
        fetch: Boolean
    ) {
        when (status) {
            CompatibilityStatus.COMPATIBLE -> {
                binding.imageCompatibility.setImageResource(R.drawable.ic_compatibility_compatible)
                binding.txtCompatibilityGoodBad.text =
                    getString(R.string.compatibility_general)
                binding.txtCompatibilityRemember.text =
                    getString(R.string.compatibility_guide_check)

                val bundle = Bundle()
                // Analytics is sent only while the step is incomplete, with origin "app_use" on
                // the onResume path and "first_start" otherwise. For example, COMPATIBLE from
                // onResume before completion sends origin app_use and status compatible.
                if (!osCompatibilityViewModel.isCompatibilityComplete()) {
                    if (!calledFromTridentMainActivityOnResume) {
                        bundle.putString("origin", "first_start")
                        bundle.putString("status", "compatible")
                        ServiceDirectory.INSTANCE.getAnalyticsManager().event(
                            AnalyticsKeys.AlarmUpdates.ViewCompatibility.key,
                            bundle
                        )
                    } else {
                        bundle.putString("origin", "app_use")
                        bundle.putString("status", "compatible")
                        ServiceDirectory.INSTANCE.getAnalyticsManager().event(
                            AnalyticsKeys.AlarmUpdates.ViewCompatibility.key,
                            bundle
                        )
                    }
                }
            }

            CompatibilityStatus.UNTESTED -> {
                binding.imageCompatibility.setImageResource(R.drawable.ic_compatibility_untested)
                // The action code picks a more specific message. For example, 130 selects the
                // untested-OS text, and an unlisted code such as 150 falls back to the generic
                // text.
                binding.txtCompatibilityGoodBad.text =
                    when (actionCode) {
                        100 -> {  // generic untested message - general code
                            getString(R.string.compatibility_untested_generic)
                        }

                        110 -> {  // untested app version
                            getString(R.string.compatibility_untested_application)
                        }

                        120 -> { // untested phone
                            getString(R.string.compatibility_untested_phone)
                        }

                        130 -> { // untested OS
                            getString(R.string.compatibility_untested_OS)
                        }

                        140 -> { // untested country
                            getString(R.string.compatibility_untested_country)
                        }

                        else -> {
                            getString(R.string.compatibility_untested_generic)
                            }
                    }
                binding.txtCompatibilityRemember.text =
                    getString(R.string.compatibility_guide_refer)

                val bundle = Bundle()
                if (!osCompatibilityViewModel.isCompatibilityComplete()) {
                    if (!calledFromTridentMainActivityOnResume) {
                        bundle.putString("origin", "first_start")
                        bundle.putString("status", "untested")
                        ServiceDirectory.INSTANCE.getAnalyticsManager().event(
                            AnalyticsKeys.AlarmUpdates.ViewCompatibility.key,
                            bundle
                        )
                    } else {
                        bundle.putString("origin", "app_use")
                        bundle.putString("status", "untested")
                        ServiceDirectory.INSTANCE.getAnalyticsManager().event(
                            AnalyticsKeys.AlarmUpdates.ViewCompatibility.key,
                            bundle
                        )
                    }
                }
            }

            CompatibilityStatus.INCOMPATIBLE -> {
                binding.imageCompatibility.setImageResource(R.drawable.ic_compatibility_incompatible)
                // Same choice as for UNTESTED, but in the 200 range. For example, 220 selects the
                // blocked-phone text, and 200 or any unlisted code gives the generic blocked text.
                binding.txtCompatibilityGoodBad.text =
                    when (actionCode) {
                        200 -> {  // generic compatibility message - general blocked code
                            getString(R.string.compatibility_blocked_generic)
                        }

                        210 -> {  // app version blocked
                            getString(R.string.compatibility_blocked_application)
                        }

                        220 -> { //  phone blocked
                            getString(R.string.compatibility_blocked_phone)
                        }

                        230 -> { // OS blocked
                            getString(R.string.compatibility_blocked_OS)
                        }

                        240 -> { // country blocked
                            getString(R.string.compatibility_blocked_country)
                        }

                        else -> {
                            getString(R.string.compatibility_blocked_generic)
                            }
                    }

                binding.txtCompatibilityRemember.text =
                    getString(R.string.compatibility_guide_refer)

                val bundle = Bundle()
                if (!osCompatibilityViewModel.isCompatibilityComplete()) {
                    if (!calledFromTridentMainActivityOnResume) {
                        bundle.putString("origin", "first_start")
                        bundle.putString("status", "incompatible")
                        ServiceDirectory.INSTANCE.getAnalyticsManager().event(
                            AnalyticsKeys.AlarmUpdates.ViewCompatibility.key,
                            bundle
                        )
                    } else {
                        bundle.putString("origin", "app_use")
                        bundle.putString("status", "incompatible")
                        ServiceDirectory.INSTANCE.getAnalyticsManager().event(
                            AnalyticsKeys.AlarmUpdates.ViewCompatibility.key,
                            bundle
                        )
                    }
                }
            }

            else -> Unit
        }
        updateStatusUi(status, calledFromTridentMainActivityOnResume)
        showCompatibilityContent()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this fragment's lifecycle, so back presses reach handleBackAction only while the
        // fragment is active and stop once it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            handleBackAction()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached to the container here; the fragment system adds the returned root.
        binding = OSCompatibilityFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onNavigationClick() {
        // Toolbar back arrow, active only when updateToolbar has set a back action.
        navigateBack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setButtonListeners()
        // Observers use the view lifecycle, so they stop when the view is destroyed and are
        // registered anew on each onViewCreated.
        osCompatibilityViewModel.statusEvents.observe(
            viewLifecycleOwner, osCompatibilityStatusObserver
        )
        // Collection is launched in the view lifecycle scope and is cancelled with the view.
        tridentMainViewModel.getTridentMainActivityEvent()
            .flowOn(Dispatchers.Main)
            .onEach { event -> tridentMainActivityEventObserver(event) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Three entry paths. Opened by the main activity: stored status, treated as the onResume
        // case. Told not to refetch: stored status once, then the flag is reset. Otherwise: the
        // stored status if the step is complete, or a fresh server request if not.
        if (tridentMainViewModel.osCompatibilityFragmentStartedFromTridentMainActivity()) {
            //started from TridentMainActivity - show the stored status
            tridentMainViewModel.clearOSCompatibilityFragmentStartedFromHelpMenu()
            // When nothing is saved, UNTESTED is used with the saved action code, which gives the
            // generic untested text unless the code is one of 110 to 140.
            val compatibilityStatus = CompatibilityStatus.getSavedStatus() ?: CompatibilityStatus.UNTESTED
            applyCompatibilityStatus(
                compatibilityStatus,
                CompatibilityStatus.getSavedActionCode(),
                true,
                true
            )
        } else if (tridentMainViewModel.isOSCompatibilityRequestShouldNotBeFetched()) {
            //status must not be fetched again - show the stored status
            val compatibilityStatus = CompatibilityStatus.getSavedStatus() ?: CompatibilityStatus.UNTESTED
            applyCompatibilityStatus(
                compatibilityStatus,
                CompatibilityStatus.getSavedActionCode(),
                false,
                true
            )
            // Clearing the flag means the next entry through the else branch fetches again.
            TridentMainActivityManager.setOSCompatibilityRequestShouldNotBeFetched(
                false
            )
        } else {
            if (osCompatibilityViewModel.isCompatibilityComplete()) {
                //compatibility already complete - show the last stored status
                val compatibilityStatus = CompatibilityStatus.getSavedStatus() ?: CompatibilityStatus.UNTESTED
                applyCompatibilityStatus(
                    compatibilityStatus,
                    CompatibilityStatus.getSavedActionCode(),
                    false,
                    false
                )
                // applyCompatibilityStatus sends no analytics when the step is complete, so this
                // "help" event is the only one logged on this path.
                val bundle = Bundle()
                bundle.putString("origin", "help")
                bundle.putString("status", CompatibilityStatus.getSavedStatus()?.name)
                ServiceDirectory.INSTANCE.getAnalyticsManager().event(
                    AnalyticsKeys.AlarmUpdates.ViewCompatibility.key,
                    bundle
                )
            } else {
                // Content stays hidden until the server result arrives as
                // UpdateCompatibilityScreen, or until CompatibilityStatusError shows the error
                // dialog.
                showLoadingState()
                tridentMainViewModel.getOSCompatibilityStatusFromServer(
                    false,
                    true,
                    AppPreferences.getDeviceCountry(),
                    "3.6.3.11602",
                    Build.MODEL,
                    Build.MANUFACTURER
                )
            }
        }
    }

}
