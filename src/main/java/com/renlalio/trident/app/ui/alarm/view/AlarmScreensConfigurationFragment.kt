/*
 * Shows the list of alarm configurations, sends a tap on a row to the matching setup screen, and
 * reports whether alarms are unavailable through a badge and a dialog. onCreateView inflates the
 * binding. onViewCreated then sets up the toolbar, the list and its click listeners, subscribes to
 * the view model, and only after that asks it to load configurations, so the first result reaches
 * a prepared RecyclerView. Unavailability changes arrive through
 * handleAlarmsUnavailableStateChange, which keeps the last failure so the badge can reopen its
 * dialog. onResume and onDestroy set and clear the main view model's last-screen record.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.core.alarms.AlarmUnavailableDialogHelper
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.alarm.adapter.AlarmConfigurationAdapter
import com.renlalio.trident.app.ui.alarm.viewModel.AlarmConfigurationViewModel
import com.renlalio.trident.app.ui.startup.view.LearnMoreFragmentDirections
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.SensorEventUtil
import com.renlalio.trident.app.util.navigateToDirections
import com.freestylelibre3.app.es.R
import databinding.FragmentAlarmScreensConfigurationBinding
import app.glucose2.AlarmType

class AlarmScreensConfigurationFragment : AlarmsBaseFragment(),
    AlarmConfigurationAdapter.ClickListener,
    AppToolbar.ToolbarListener {

    private val TAG = AlarmScreensConfigurationFragment::class.java.name

    /**
     * Built on first use, which calls requireActivity(), so it must not be touched before the
     * fragment is attached.
     */
    private val alarmUnavailableDialogHelper by lazy {
        AlarmUnavailableDialogHelper(requireActivity(), this)
    }

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var binding: FragmentAlarmScreensConfigurationBinding
    /**
     * Last failure kept by handleAlarmsUnavailableStateChange; while it is null, a badge tap opens
     * no dialog.
     */
    private var currentAlarmConditionFailure: AlarmConditionFailure? = null

    private fun initClickListeners() {
        binding.btnLearnMore.setOnClickListener {
            // Tells the view model that a child screen is being opened;
            // handleAlarmsUnavailableStateChange reads the view model's userNavigateToChildScreen
            // flag to decide whether to show its dialog.
            alarmConfigurationViewModel.userNavigateToChildScreen()
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.AlarmsConfigurations.LearnMore.key)
            navigateToLearnMore()
        }

        binding.alarmUnavailableBadge.setOnClickListener {
            Bundle().apply {
                putString("origin", "alarms_menu")
            }.also {
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.AlarmUpdates.AlarmsUnavailableBanner.key, it)
            }
            // Reopens the dialog for the stored failure; the analytics event above is logged even
            // when none is stored.
            currentAlarmConditionFailure?.let {
                alarmUnavailableDialogHelper.handleAlarmUnavailableFailure(it)
            }
        }
    }

    private fun initializeUi() {
        prepareRecyclerView()
        initClickListeners()
    }

    private fun navigateToLearnMore() {
        navController.navigateToDirections(LearnMoreFragmentDirections.actionLearnMore(isFromAlarmScreen = true))
    }

    private fun prepareRecyclerView() {
        // Must run before setupObservers, whose observer assigns the adapter to this lateinit
        // field.
        mRecyclerView = binding.alarmMenuList
        mRecyclerView.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
        )
    }

    private fun processBackPressed() {
        // Clears the last-screen record before leaving, as onDestroy also does.
        tridentMainViewModel.setLastScreen(null)
        NavigationHelper.navigateToNavGraph(navController)
    }

    private fun requestAllAlarmsConfig() {
        alarmConfigurationViewModel.loadAllAlarmConfigs()
        alarmConfigurationViewModel.updateFlagIfAtleastOneAlarmEnabled()
    }

    private fun setupObservers() {
        // Each emission builds a new adapter, so the whole list is rebuilt rather than updated in
        // place.
        alarmConfigurationViewModel.allAlarmConfigurations.observe(viewLifecycleOwner) {
            mRecyclerView.adapter = AlarmConfigurationAdapter(
                requireContext(), this, it
            )
        }

        // Only GotoLearnMore is acted on; other commands are ignored here.
        alarmConfigurationViewModel.alarmScreenNavigateLiveEvent.observe(viewLifecycleOwner) { cmd ->
            when (cmd) {
                AlarmConfigurationViewModel.AlarmScreenNavCommand.GotoLearnMore -> {
                    navigateToLearnMore()
                }

                else -> {}
            }
        }
    }

    override fun handleAlarmsUnavailableStateChange(alarmConditionFailure: AlarmConditionFailure) {
        // Success hides the badge and closes any dialog, but it still falls through to the steps
        // below, so it becomes the stored failure.
        if (alarmConditionFailure is AlarmConditionFailure.Success) {
            binding.alarmUnavailableBadge.visibility = View.GONE
            alarmUnavailableDialogHelper.dismissDialog()
        } else if (alarmConditionFailure is AlarmConditionFailure.SensorSignalFailed) {
                val isSensorActive = SensorEventUtil.isSensorPaired()
                // A signal failure with no paired sensor is dropped entirely, leaving the badge,
                // the stored failure and the dialog as they were.
                if (SensorEventUtil.isSensorPaired()) {
                   binding.alarmUnavailableBadge.visibility = View.VISIBLE
                } else {
                    return
                }
            } else {
                binding.alarmUnavailableBadge.visibility = View.VISIBLE
            }
            // Repeats are judged by class only, so a repeat of the same failure kind with
            // different contents shows no new dialog.
            if (currentAlarmConditionFailure?.javaClass == alarmConditionFailure.javaClass) {
                return
            }
            currentAlarmConditionFailure = alarmConditionFailure
            // Coming back from a child screen skips one dialog and clears the flag, so the next
            // new failure shows it again.
            if (alarmConfigurationViewModel.userNavigateToChildScreen) {
                alarmConfigurationViewModel.userNavigateToChildScreen = false
            } else {
                alarmUnavailableDialogHelper.handleAlarmUnavailableFailure(
                    alarmConditionFailure
                )
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with the fragment as lifecycle owner, so the back handler is active only
        // while this fragment is started and is removed when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
       binding = FragmentAlarmScreensConfigurationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog from outliving the fragment; clearing the last-screen
        // record pairs with onResume.
        alarmUnavailableDialogHelper.dismissDialog()
        tridentMainViewModel.setLastScreen(null)
    }

    override fun onItemSelected(alarmConfig: AlarmConfig?) {
        alarmConfigurationViewModel.userNavigateToChildScreen()
        // A null config gives a null type, which matches no branch, so nothing navigates even
        // though the child-screen call above has already run.
        val alarmType = alarmConfig?.alarmType

        // The fixed low alarm opens the non-editable setup screen and, unlike the other three,
        // logs no analytics event.
        if (alarmType == AlarmType.fixedLowGlucose.value) {
            val action =
                AlarmScreensConfigurationFragmentDirections.actionAlarmConfigurationFragmentToAlarmSetupGlucoseNonEditFragment(
                    R.string.alarm_serious_low_glucose,
                    AlarmType.fixedLowGlucose.value
                )
            navController.navigateToDirections(action)
        } else if (alarmType == AlarmType.lowGlucose.value) {
            val action =
                AlarmScreensConfigurationFragmentDirections.actionAlarmConfigurationFragmentToAlarmSetupGlucoseFragment(
                    R.string.alarm_low_glucose,
                    AlarmType.lowGlucose.value
                )
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.AlarmsConfigurations.LowGlucoseAlarm.key)

            navController.navigateToDirections(action)
        } else if (alarmType == AlarmType.highGlucose.value) {
            val action =
                AlarmScreensConfigurationFragmentDirections.actionAlarmConfigurationFragmentToAlarmSetupGlucoseFragment(
                    R.string.alarm_high_glucose,
                    AlarmType.highGlucose.value
                )
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.AlarmsConfigurations.HighGlucoseAlarm.key)
            navController.navigateToDirections(action)
        } else if (alarmType == AlarmType.signalLoss.value) {
            val action =
                AlarmScreensConfigurationFragmentDirections.actionAlarmConfigurationFragmentToAlarmSetupSignalLossFragment(
                    R.string.alarm_signal_loss,
                    AlarmType.signalLoss.value
                )
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.AlarmsConfigurations.SignalLossAlarm.key)
            // There is no else branch, so any type other than these four leaves the user on this
            // screen.
            navController.navigateToDirections(action)
        }
    }

    override fun onNavigationClick() {
        tridentMainViewModel.shouldToggleDrawer()
    }

    override fun onResume() {
        super.onResume()
        tridentMainViewModel.setLastScreen(AlarmScreensConfigurationFragment::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.toolbarLayout.setup(this, R.string.alarms, R.drawable.ic_menu)
        binding.toolbar.toolbarLayout.setAccessibilityContentDescription(0)

        initializeUi()
        setupObservers()
        requestAllAlarmsConfig()
    }
}
