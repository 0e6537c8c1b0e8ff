/*
 * Runs the sensor warm-up screen. Each time the screen resumes, it re-attaches observers for the
 * countdown, warm-up completion and sensor termination, then asks the view model to start warm-up
 * and sensor event tracking under a fixed receiver id. That receiver is unregistered on pause and
 * again on destroy. On view creation it sets up the toolbar and may show two one-time dialogs,
 * whose shown state is kept in shared preferences. Alarm-availability changes arrive through
 * handleAlarmsUnavailableStateChange, which sets the badge and stores the latest failure so that
 * tapping the badge can reopen the matching dialog.
 */
package com.renlalio.trident.app.ui.physical.view

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.viewModels
import com.renlalio.trident.app.core.alarms.AlarmUnavailableDialogHelper
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import databinding.NewSensorWarmUpBinding
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.repository.SensorBaseRepository
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.observers.WarmupObservers
import com.renlalio.trident.app.ui.physical.viewModel.NewSensorActivationViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.SensorEventUtil
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R

class NewSensorWarmUpFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * The same id goes to initiateSensorEventsTracking and to both unregisterReceiver calls, so
     * registering and removing the receiver depend on this one value.
     */
    private val RECEIVER_ID_PHYSICAL_NEW_SENSOR_WARM_UP_FRAGMENT =
        "RECEIVER_ID_PHYSICAL_NEW_SENSOR_WARM_UP_FRAGMENT"

    private val prefs : SharedPreferences =
        AppPreferences.AppPreferencesBuilder().build()

    /**
     * Lazy because requireActivity() throws before the fragment is attached; the helper is first
     * built in a click, a state change or onDestroyView.
     */
    private val alarmUnavailableDialogHelper by lazy {
        AlarmUnavailableDialogHelper(requireActivity(), this)
    }

    private val newSensorActivationViewModel
            by viewModels<NewSensorActivationViewModel>()

    private val sensorEventUtil: SensorEventUtil = Bootstrapper.getSensorEventUtil()

    /**
     * Holds the last failure passed to handleAlarmsUnavailableStateChange; it is null until the
     * first report, and while null a badge tap does nothing.
     */
    private var currentAlarmConditionFailure: AlarmConditionFailure? = null

    private lateinit var binding: NewSensorWarmUpBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = NewSensorWarmUpBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this fragment's lifecycle, so the callback is active only while the fragment is
        // started, and back closes the whole activity instead of navigating back.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            activity?.finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.toolbarLayout.showLogoWithMenu(
            this,
            R.drawable.ic_toolbar_logo,
            R.drawable.ic_menu
        )
        binding.toolbar.toolbarLayout.setAccessibilityContentDescription(0)

        binding.alarmUnavailableBadge.setOnClickListener {
            currentAlarmConditionFailure?.let {
                alarmUnavailableDialogHelper.handleAlarmUnavailableFailure(it)
            }
        }

        // Shown only when the sensor is ready, warm-up is complete and the preference flag is
        // true; pressing OK writes false, so the dialog does not appear again.
        if(newSensorActivationViewModel.isSensorReady &&
            AppPreferences.AppPreferencesBuilder().build().getBoolean("displayVitaminCDialog", false) &&
            newSensorActivationViewModel.isWarmUpComplete()) {
            showDialog(requireContext()) {
                setTitle(getString(R.string.modalTitleImportant))
                setMessage(getString(R.string.vitaminCWarning))
                // Not cancelable, so the OK button is the only path that clears the flag.
                setCancelable(false)
                setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    AppPreferences.AppPreferencesBuilder().build().edit().putBoolean("displayVitaminCDialog", false).commit()
                    dialog.dismiss()
                }
            }
        }

        if (Bootstrapper.libreAccountManager.isAccountSetUp()
            && !prefs.getBoolean("SENSOR_TRANSITION_SHOWN_STATE", false)
            && Bootstrapper.libreAccountManager.isTransitionRequired()){
            showDialog(requireContext()) {
                setMessage(getString(R.string.sensorTransitionModal))
                setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                // Written while the dialog is being built rather than in the button handler, so
                // the dialog counts as shown even if the user never taps OK.
                prefs.edit().putBoolean("SENSOR_TRANSITION_SHOWN_STATE", true).commit()
            }
        }
    }

    private fun observeWarmUpProgress() {
        // observeUi runs on every onResume with the same view lifecycle owner, so the old observer
        // is removed first to stop observers piling up and firing twice.
        newSensorActivationViewModel.counterLiveData.removeObservers(viewLifecycleOwner)
        // A fresh WarmupObservers is created on each call, which is why removeObservers is used
        // instead of removing a specific observer instance.
        newSensorActivationViewModel.counterLiveData.observe(
            viewLifecycleOwner,
            WarmupObservers(this, binding).warmupCountDownObserver
        )
    }

    private fun observeWarmUpCompleted() {
        newSensorActivationViewModel.warmupCompleted.removeObservers(viewLifecycleOwner)
        newSensorActivationViewModel.warmupCompleted.observe(
            viewLifecycleOwner,
            WarmupObservers(this, binding).warmupCompletedObserver
        )
    }

    private fun observeSensorTerminated() {
        // When the end was already recorded in prefs, the pending event is consumed here so the
        // observer path cannot navigate home a second time.
        if (sensorEventUtil.isSensorEndedDetected(prefs)) {
            /*Navigate to Home Fragment*/
            tridentMainViewModel.getSensorTerminatedLiveData().value?.apply {
                getContentIfNotHandled()
            }
            NavigationHelper.navigateToHomeFragment(navController)
        } else {
            tridentMainViewModel.getSensorTerminatedLiveData().removeObservers(viewLifecycleOwner)
            tridentMainViewModel.getSensorTerminatedLiveData().observe(viewLifecycleOwner) {
                // Comparing with true treats null content, meaning the event was already handled,
                // as no event.
                if (true == it.getContentIfNotHandled()) {
                    NavigationHelper.navigateToHomeFragment(navController)
                }
            }
        }
    }

    /**
     * Observers are attached before the view model is told to start warm-up and tracking, and the
     * whole sequence repeats on each resume, paired with the unregister in onPause.
     */
    private fun observeUi() {
        //Observe progress of sensor warm up.
        observeWarmUpProgress()

        //Observe warm up completion.
        observeWarmUpCompleted()

        //Observe sensor termination
        observeSensorTerminated()

        //Register events and receiver, then start the warm up
        newSensorActivationViewModel.onWarmUpStarted()
        newSensorActivationViewModel.initiateSensorEventsTracking(
            RECEIVER_ID_PHYSICAL_NEW_SENSOR_WARM_UP_FRAGMENT
        )
        newSensorActivationViewModel.initiateWarmupTracking()
    }

    override fun onResume() {
        super.onResume()
        observeUi()
    }

    override fun onPause() {
        super.onPause()
        // Stops sensor event delivery while the screen is not in the foreground; observeUi
        // registers it again on the next resume.
        newSensorActivationViewModel.unregisterReceiver(RECEIVER_ID_PHYSICAL_NEW_SENSOR_WARM_UP_FRAGMENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        alarmUnavailableDialogHelper.dismissDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        newSensorActivationViewModel.unregisterReceiver(RECEIVER_ID_PHYSICAL_NEW_SENSOR_WARM_UP_FRAGMENT)
        // The activation is released only when the repository reports no active sensor.
        if (!SensorBaseRepository.hasActiveSensor()) {
            newSensorActivationViewModel.unregisterSensorActivation()
        }
    }

    override fun onNavigationClick() {
        tridentMainViewModel.shouldToggleDrawer()
    }

    override fun onActionClick() {
        super.onActionClick()
    }

    /**
     * Success hides the badge and closes any dialog. Nearby-devices, DND-access and Bluetooth
     * failures show the badge and may open the dialog. Any other failure shows the badge but
     * closes an open dialog.
     */
    override fun handleAlarmsUnavailableStateChange(alarmConditionFailure: AlarmConditionFailure) {
        if (alarmConditionFailure == AlarmConditionFailure.Success) {
            binding.alarmUnavailableBadge.visibility = View.GONE
            alarmUnavailableDialogHelper.dismissDialog()
        } else if (alarmConditionFailure is AlarmConditionFailure.NearByDevicesFailed
            || alarmConditionFailure is AlarmConditionFailure.DndAccessFailed
            || alarmConditionFailure is AlarmConditionFailure.BluetoothFailed
        ) {
            binding.alarmUnavailableBadge.visibility = View.VISIBLE
            // Show the failure dialog right away when the fixed low alarm is enabled
            showAlarmFailureDialog(alarmConditionFailure)
        } else {
            binding.alarmUnavailableBadge.visibility = View.VISIBLE
            alarmUnavailableDialogHelper.dismissDialog()
        }
        // The stored value is replaced only when the failure class changes. For example, Bluetooth
        // followed by Bluetooth keeps the first instance, and a later Success replaces it.
        if (currentAlarmConditionFailure?.javaClass == alarmConditionFailure.javaClass) {
            return
        }
        currentAlarmConditionFailure = alarmConditionFailure
    }

    private fun showAlarmFailureDialog(alarmConditionFailure: AlarmConditionFailure) {
        // Unless the fixed low alarm is enabled, the user sees only the badge and must tap it to
        // open the dialog.
        if (NotificationUtils.isFixedLowAlarmEnabled()) {
            alarmUnavailableDialogHelper.handleAlarmUnavailableFailure(alarmConditionFailure)
        }
    }
}
