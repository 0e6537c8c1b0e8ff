/*
 * Fragment for the Do Not Disturb step of the first-time alarms tutorial, showing a looping
 * animation with explanatory text and a Next button. Next asks the tutorial view model, which is
 * shared across the tutorial navigation graph, to check Do Not Disturb access. The view model
 * answers with navigation events that this fragment observes. A RequestDoNotDisturb event opens a
 * dialog that can launch the notification policy settings screen, and returning from that screen
 * resumes the check. Either leaving event creates the DND notification channels, records the
 * prompt as completed and navigates away.
 */
package com.renlalio.trident.app.ui.tutorials.alarmsFirstTime.view

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.tutorials.alarmsFirstTime.viewModel.FirstTimeAlarmsTutorialViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import databinding.FragmentFirstTimeDoNotDisturbBinding
import com.renlalio.trident.app.util.AppPreferences

class FirstTimeDoNotDisturbFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Kept so it can be dismissed before a new dialog replaces it and when the view is destroyed.
     */
    private var dndDialog: AlertDialog? = null

    private lateinit var binding: FragmentFirstTimeDoNotDisturbBinding

    private lateinit var startActivityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Scoped to the tutorial_first_time_alarms graph, so every screen in that graph shares this
     * instance while the graph is on the back stack.
     */
    private val firstTimeAlarmsTutorialViewModel: FirstTimeAlarmsTutorialViewModel by navGraphViewModels(
        R.id.tutorial_first_time_alarms
    )

    private val startUpViewModel: StartupViewModel by viewModels { Bootstrapper.viewModelFactory() }

    /**
     * Elapsed time of the last accepted click; the first click passes once the device has been up
     * for more than a second.
     */
    private var nextClickTime = 0L

    private val firstTimeDoNotDisturbUiObserver =
        Observer<FirstTimeAlarmsTutorialViewModel.NavigationEvent> { uiState ->
            handleUiState(uiState)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentFirstTimeDoNotDisturbBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // Runs after initializeUi has registered the observer, so events this call may trigger are
        // delivered to it.
        firstTimeAlarmsTutorialViewModel.onTutorialDismissed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launcher has to be registered in onCreate, before the fragment is started, because
        // the Activity Result API throws when registration comes later.
        startActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onSettingsActivityResult)
    }

    private fun handleUiState(uiState: FirstTimeAlarmsTutorialViewModel.NavigationEvent) {
        when(uiState) {
            FirstTimeAlarmsTutorialViewModel.NavigationEvent.GoToHome -> {
                // Channels and the completed flag are set before the isAdded check, so they are
                // recorded even if the navigation is skipped.
                tridentNotificationsManager.createDndNotificationChannels()
                AppPreferences.setDndPromptCompleted(true)
                // Popping up to agreements_graph inclusively keeps back navigation from returning
                // to the onboarding screens.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.agreements_graph, true)
                    .build()
                val startFragment = startUpViewModel.getStartFragmentName()
                if (isAdded) {
                    // Only "HOME_FRAGMENT" goes to home, and that call gets no navOptions; any
                    // other name is passed on as the sensorActivationDestination argument.
                    when(startFragment) {
                        "HOME_FRAGMENT" -> NavigationHelper.navigateToHomeWithOptions(navController)
                        else -> {
                            val startupArgs = Bundle()
                            startupArgs.putString("sensorActivationDestination", startFragment)
                            NavigationHelper.navigateToSensorActivationWithArgs(navController, startupArgs, navOptions)
                        }
                    }
                }
            }
            is FirstTimeAlarmsTutorialViewModel.NavigationEvent.RequestDoNotDisturb -> showDndDialog()
            FirstTimeAlarmsTutorialViewModel.NavigationEvent.GoToAlarmsConfig -> {
                tridentNotificationsManager.createDndNotificationChannels()
                AppPreferences.setDndPromptCompleted(true)
                // Popping the tutorial graph inclusively removes it from the back stack, which
                // also clears the view model scoped to it.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.tutorial_first_time_alarms, true)
                    .build()
                if (isAdded) {
                    navigateTo(
                        navController,
                        R.id.alarms_graph,
                        null,
                        navOptions
                    )
                }
            }
        }
    }

    override fun onDestroyView() {
        // Dismissed before super so the dialog window does not outlive the fragment's view.
        dndDialog?.dismiss()
        super.onDestroyView()
    }

    override fun onNavigationClick() {
        super.onBackPressed()
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.alarms_tutorial_receive_alarms,
            R.drawable.ic_arrow_back
        )
        setupAnimationAndText()
        setupNextButton()
        // Tied to viewLifecycleOwner, so the observer is removed with the view and a recreated
        // view does not add a second one.
        firstTimeAlarmsTutorialViewModel.doNotDisturbEvent.observe(viewLifecycleOwner, firstTimeDoNotDisturbUiObserver)
    }

    private fun onSettingsActivityResult(@Suppress("UNUSED_PARAMETER") result: ActivityResult) {
        // The result itself is ignored; however the user leaves settings, the view model is asked
        // to re-evaluate access.
        firstTimeAlarmsTutorialViewModel.onResumeDoNotDisturb()
    }

    @Synchronized
    private fun setupNextButton() {
        binding.btnNext.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // Ignore clicks that come within one second of the last one
            if (now - nextClickTime < 1000L) return@setOnClickListener
            // Only accepted clicks move the window forward. Clicks at 5000 and then 5600 ms give a
            // gap of 600, so the second is ignored; a click at 6100 gives a gap of 1100 from 5000
            // and is accepted.
            nextClickTime = now
            if (isAdded) {
                firstTimeAlarmsTutorialViewModel.checkDoNotDisturbAccess()
            }
        }
    }

    private fun setupAnimationAndText() {
        binding.lottieAnimationView.setAnimation(R.raw.dnd_lottie)
        // A repeat count of -1 means infinite repetition.
        binding.lottieAnimationView.setRepeatCount(-1)
        binding.lottieAnimationView.loop(true)
        binding.lottieAnimationView.playAnimation()
        binding.txtDoNotDisturbHeader.setText(getString(R.string.dnd_title))
        binding.txtDoNotDisturbTitle.setText(getString(R.string.dnd_message_android))
    }

    private fun showDndDialog() {
        // Repeated RequestDoNotDisturb events replace the open dialog instead of stacking new
        // ones.
        dndDialog?.let { if (it.isShowing) it.dismiss() }
        dndDialog =
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.dnd_override_permissions_title)
                .setMessage(R.string.dnd_override_permissions_android)
                .setPositiveButton(R.string.nav_phone_settings, ::onOpenSettingsClick)
                .setNegativeButton(R.string.cancel, ::onDialogCancelClick)
                .setCancelable(false)
                .create()
        dndDialog?.show()
    }

    private fun onOpenSettingsClick(dialogInterface: DialogInterface, @Suppress("UNUSED_PARAMETER") i: Int) {
        dialogInterface.dismiss()
        // Launching fails if no activity handles the settings action; the catch block resumes the
        // check as if the user had returned from settings.
        try {
            startActivityResultLauncher
                .launch(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
        } catch (e: Exception) {
            Logger.error("FirstTimeDoNotDisturbFragment", "ShowDoNotDisturbDialog setPositiveButton Error", e)
            firstTimeAlarmsTutorialViewModel.onResumeDoNotDisturb()
        }
    }

    private fun onDialogCancelClick(dialogInterface: DialogInterface, @Suppress("UNUSED_PARAMETER") i: Int) {
        dialogInterface.dismiss()
        // Declining moves the tutorial on through onContinueClicked instead of checking access
        // again.
        firstTimeAlarmsTutorialViewModel.onContinueClicked()
    }
}
