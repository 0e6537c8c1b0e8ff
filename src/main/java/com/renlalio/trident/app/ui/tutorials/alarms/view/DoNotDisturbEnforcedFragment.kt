/*
 * Shows the alarms tutorial screen that asks the user to grant Do Not Disturb access, with
 * numbered steps and a button that opens the phone settings. User actions only notify the shared
 * tutorial view model, and navigation happens when that view model emits a state to the observer.
 * The Completed state goes to home or to sensor activation, OpenDndFragment returns to the Do Not
 * Disturb tutorial screen, and RequestNotificationPolicyAccess starts the system settings
 * activity. Back presses and toolbar navigation go through the same view model path.
 */
package com.renlalio.trident.app.ui.tutorials.alarms.view

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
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
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.freestylelibre3.app.es.R
import databinding.FragmentDoNotDisturbEnforcedBinding

class DoNotDisturbEnforcedFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Scoped to the tutorial_apptour_graph navigation graph, so this instance and its state are
     * shared with the other fragments in that graph while the graph stays on the back stack.
     */
    private val alarmsTutorialViewModel: AlarmsTutorialViewModel by navGraphViewModels(R.id.tutorial_apptour_graph)
    private val startUpViewModel: StartupViewModel by viewModels { Bootstrapper.startUpViewModelFactory }

    /**
     * Assigned in onCreateView, so any access before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentDoNotDisturbEnforcedBinding

    /**
     * One observer instance is kept and registered in initializeUi with viewLifecycleOwner, so it
     * stops receiving states when the view is destroyed.
     */
    private val doNotDisturbEnforcedObserver =
        Observer<AlarmsTutorialViewModel.AlarmsViewState> { state ->
            when (state) {
                AlarmsTutorialViewModel.AlarmsViewState.Completed -> {
                    tridentMainViewModel.settleUiAtPostWelcome()
                    // Pops back to agreements_graph inclusively, removing it from the back stack.
                    // Only the sensor activation branch uses these options.
                    val popUpOptions: NavOptions = NavOptions.Builder()
                        .setPopUpTo(R.id.agreements_graph, true).build()
                    val sensorActivationDestination: String = startUpViewModel.getStartFragmentName()
                    // Exact string match. Any other value, including an empty one, goes to sensor
                    // activation and is passed in the bundle under the key
                    // "sensorActivationDestination".
                    if (sensorActivationDestination == "HOME_FRAGMENT") {
                        NavigationHelper.navigateToHomeWithOptions(navController)
                    } else {
                        val triggeredFragment = Bundle()
                        triggeredFragment.putString("sensorActivationDestination", sensorActivationDestination)
                        NavigationHelper.navigateToSensorActivationWithArgs(navController, triggeredFragment, popUpOptions)
                    }
                }
                AlarmsTutorialViewModel.AlarmsViewState.OpenDndFragment -> {
                    NavigationHelper.navigateToTutorialAppTour(navController, "DO_NOT_DISTURB_FRAGMENT")
                }
                is AlarmsTutorialViewModel.AlarmsViewState.RequestNotificationPolicyAccess -> {
                    // The request code comes from the emitted state, not from this fragment.
                    startActivityForResult(
                        Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                        state.requestCode
                    )
                }

                else -> {}
            }
        }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // The callback is bound to this fragment's lifecycle and replaces the default back
        // behaviour, so back goes to the view model instead of popping the stack.
        requireActivity().onBackPressedDispatcher.addCallback(
            this
        ) { processBackPressed() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, icicle: Bundle?): View {
        binding = FragmentDoNotDisturbEnforcedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, icicle: Bundle?) {
        super.onViewCreated(view, icicle)
        initializeUi()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including when the user returns from the settings activity started
        // by the observer.
        alarmsTutorialViewModel.onDoNotDisturbEnforcedResumed()
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    private fun initializeUi() {
        // Setup the App Toolbar listener.
        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.alarms,
            R.drawable.ic_arrow_back
        )
        populateTexts()
        setupPhoneSettingsButton()
        // Registered after the binding and toolbar are set up, so states that navigate or launch
        // activities find the view ready.
        alarmsTutorialViewModel.doNotDisturbEnforcedTutorialEvents.observe(viewLifecycleOwner, doNotDisturbEnforcedObserver)
    }

    private fun setupPhoneSettingsButton() {
        binding.btnPhoneSettings.setOnClickListener { alarmsTutorialViewModel.onDoNotDisturbEnforcedRequested() }
    }

    private fun processBackPressed() {
        alarmsTutorialViewModel.openDoNotDisturbFromEnforcedTutorial()
    }

    private fun populateTexts() {
        binding.imgTop.setImageResource(R.drawable.svg_danger_warning)
        binding.txtDoNotDisturbEnforcedHeader.text =
            getString(R.string.dnd_force_permission_android_title)
        binding.txtDoNotDisturbEnforcedTitle.text =
            getString(R.string.dnd_force_permission_android_message)

        binding.txtDoNotDisturbEnforcedSubTitle.text = buildPermissionSteps()
    }

    private fun buildPermissionSteps(): String {
        val appName = getString(R.string.app_name)
        // Substitutes the app name into the step-two template's format placeholder.
        val stepTwo = String.format(getString(R.string.dnd_force_permission_android_step_two), appName)
        // Each step is numbered by hand and ends with a newline, so the text ends with a trailing
        // line break.
        return buildString {
            append("1. ${getString(R.string.dnd_force_permission_android_step_one)}\n")
            append("2. $stepTwo\n")
            append("3. ${getString(R.string.dnd_force_permission_android_step_three)}\n")
            append("4. ${getString(R.string.dnd_force_permission_android_step_four)}\n")
        }
    }
}
