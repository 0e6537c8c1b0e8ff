/*
 * Shows a looping Do Not Disturb animation with its text, and passes Next-button, back and
 * settings-result input to AlarmsTutorialViewModel. The view model replies with events that
 * handleUiEvent turns into navigation or a permission dialog. onViewCreated builds the UI,
 * subscribes to doNotDisturbTutorialEvents, then tells the view model this screen is shown. A
 * RequestDndAccess event opens the notification policy access settings with the event's request
 * code, and the result returns through onActivityResult. The view model is scoped to
 * tutorial_apptour_graph, so the other destinations in that graph share its state.
 */
package com.renlalio.trident.app.ui.tutorials.alarms.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.tutorials.alarms.viewModel.AlarmsTutorialViewModel
import com.renlalio.trident.app.ui.tutorials.alarms.viewModel.AlarmsTutorialViewModel.DoNotDisturbTutorialEvent as UiEvent
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import databinding.FragmentFirstTimeDoNotDisturbBinding as FragmentDoNotDisturbBinding

class DoNotDisturbFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    private lateinit var binding: FragmentDoNotDisturbBinding

    /**
     * Scoped to the navigation graph rather than the fragment, so the same instance lives across
     * the tutorial screens while that graph is on the back stack.
     */
    private val alarmsTutorialViewModel: AlarmsTutorialViewModel by navGraphViewModels(R.id.tutorial_apptour_graph)
    private val startUpViewModel: StartupViewModel by viewModels { Bootstrapper.startUpViewModelFactory }


    private val doNotDisturbUiObserver = Observer<UiEvent> {
        handleUiEvent(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this fragment's lifecycle, so the callback is active only while the fragment is
        // started; system back then counts as skipping the tutorial instead of popping the screen.
        requireActivity().onBackPressedDispatcher.addCallback(this) { processBackPressed() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentDoNotDisturbBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // Runs after initializeUi, so the observer is already attached when the view model reacts
        // to this call.
        alarmsTutorialViewModel.navigateToDoNotDisturbFragment()
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.showLogoWithMenu(this, R.drawable.ic_toolbar_logo, R.drawable.ic_arrow_back)
        setupAnimationAndText()
        setupNextButton()
        // Observing with viewLifecycleOwner detaches the observer when the view is destroyed, so
        // handleUiEvent never runs against a binding from a destroyed view.
        alarmsTutorialViewModel.doNotDisturbTutorialEvents.observe(viewLifecycleOwner, doNotDisturbUiObserver)
    }

    private fun setupNextButton() {
        binding.btnNext.setOnClickListener {
            alarmsTutorialViewModel.onDoNotDisturbTutorialRequest()
        }
    }

    private fun setupAnimationAndText() {
        binding.lottieAnimationView.setAnimation(R.raw.dnd_lottie)
        // In Lottie a repeat count of -1 means repeat forever, which matches loop(true).
        binding.lottieAnimationView.repeatCount = -1
        binding.lottieAnimationView.loop(true)
        binding.lottieAnimationView.playAnimation()
        binding.txtDoNotDisturbHeader.text = getString(R.string.dnd_title)
        binding.txtDoNotDisturbTitle.text = getString(R.string.dnd_message_android)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The requestCode here is the one from UiEvent.RequestDndAccess, which the view model uses
        // to match the settings result.
        super.onActivityResult(requestCode, resultCode, data)
        // The requestCode here is the one from UiEvent.RequestDndAccess, which the view model
        // uses to match the settings result.
        alarmsTutorialViewModel.onDoNotDisturbTutorialResult(requestCode, resultCode, data)
    }

    /**
     * handles the onBackpressed click event
     * */
    private fun processBackPressed() {
        alarmsTutorialViewModel.skipDoNotDisturbTutorial()
    }

    /**
     * handles the UI events
     */
    private fun handleUiEvent(uiEvent: UiEvent) {
        // Skipped leads to the phone settings tutorial and AlreadyEnabled to the enforced screen,
        // both inside the app tour; only Completed leaves the tutorial.
        when (uiEvent) {
            UiEvent.Completed -> {
                tridentMainViewModel.settleUiAtPostWelcome()
                // Pops everything up to and including agreements_graph; only the sensor-activation
                // branch uses these options.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.agreements_graph, true)
                    .build()
                val startFragmentDestination = startUpViewModel.getStartFragmentName()
                // Only the exact value "HOME_FRAGMENT" goes home; any other name is passed on
                // under the "sensorActivationDestination" key for sensor activation to read.
                if (startFragmentDestination == "HOME_FRAGMENT") {
                    NavigationHelper.navigateToHomeWithOptions(navController)
                } else {
                    val args = Bundle().apply {
                        putString(
                            "sensorActivationDestination",
                            startFragmentDestination
                        )
                    }
                    NavigationHelper.navigateToSensorActivationWithArgs(
                        navController,
                        args,
                        navOptions
                    )
                }
            }

            UiEvent.Skipped -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController,
                    "PHONE_SETTINGS_TUTORIAL_FRAGMENT"
                )
            }

            UiEvent.AlreadyEnabled -> {
                NavigationHelper.navigateToTutorialAppTour(
                    navController,
                    "DO_NOT_DISTURB_ENFORCED_FRAGMENT"
                )
            }

            is UiEvent.RequestDndAccess -> {
                showDialog(requireContext()) {
                    setTitle(R.string.dnd_override_permissions_title)
                    setMessage(R.string.dnd_override_permissions_android)
                    setPositiveButton(R.string.nav_phone_settings) { dialog, _ ->
                        dialog.dismiss()
                        // Uses the request code carried by the event, so onActivityResult can hand
                        // the same code back to the view model.
                        startActivityForResult(
                            Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"),
                            uiEvent.requestCode
                        )
                    }
                    setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                        // Declining still moves the tutorial forward through the view model
                        // instead of leaving the user on this screen.
                        alarmsTutorialViewModel.onDoNotDisturbTutorialNext()
                    }
                    // The dialog cannot be dismissed by back or an outside tap, so the user must
                    // pick one of the two buttons, and each one hands control back to the view
                    // model.
                    setCancelable(false)
                }
            }
        }
    }
}
