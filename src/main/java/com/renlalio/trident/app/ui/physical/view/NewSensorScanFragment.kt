/*
 * Runs the screen where a new sensor is scanned: each resume starts the view model's scan, turns
 * NFC on and watches the NFC adapter, and a coroutine then reads scan states from the view model's
 * channel. Each state leads to one of three reactions: arm NFC tag listening, go to warm-up, or
 * stop and show a transition, Bluetooth or error dialog. The collector and those dialogs take
 * turns, because every dialog ends the collector and its button, the Bluetooth result or the error
 * callback starts it again. isScanActive and scanStateJob are shared between the lifecycle
 * callbacks and that loop. Each resume also checks sensor-ended flags stored in preferences and
 * opens a matching dialog. An alarm-unavailable callback drives a badge and its dialog.
 */
package com.renlalio.trident.app.ui.physical.view

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.core.alarms.AlarmUnavailableDialogHelper
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.common.Event2
import com.renlalio.trident.app.ui.common.UiEvent
import com.renlalio.trident.app.ui.common.observers.SensorErrorObserver
import com.renlalio.trident.app.ui.physical.viewModel.NewSensorScanViewModel
import com.renlalio.trident.app.ui.physical.viewModel.NewSensorScanViewModel.SensorScanState
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NfcSupport
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.PermissionUtils
import com.renlalio.trident.app.util.SensorEventUtil
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import databinding.FragmentNewSensorScanBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.format.DateTimeFormatter
import kotlin.system.exitProcess

class NewSensorScanFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    companion object {
        private val TAG = NewSensorScanFragment::class.java.canonicalName
        /**
         * Request code passed to startActivityForResult for the Bluetooth enable intent and
         * matched again in onActivityResult.
         */
        private const val ENABLE_BLUETOOTH_REQUEST = 1
    }

    /**
     * Holds the stored sensor-ended alarm flags, the sensor ending time and the transition-shown
     * flag that this screen reads and clears.
     */
    private val prefs = AppPreferences.AppPreferencesBuilder().build()

    private lateinit var binding: FragmentNewSensorScanBinding
    private val viewModel: NewSensorScanViewModel by viewModels()
    /**
     * Kept so the Bluetooth receiver and onActivityResult can close it and restart the collector,
     * and so onDestroyView can tear it down.
     */
    private var btDialog: Dialog? = null

    /**
     * Lazy because requireActivity() throws before the fragment is attached, and field
     * initializers run at construction.
     */
    private val alarmUnavailableDialogHelper by lazy {
        AlarmUnavailableDialogHelper(requireActivity(), this)
    }
    private val df = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
    /**
     * Last failure given to handleAlarmsUnavailableStateChange; a badge click reopens the dialog
     * for it and does nothing while it is still null.
     */
    private var currentAlarmConditionFailure: AlarmConditionFailure? = null
    /**
     * Only the NFC-disabled dialog is stored, so startNfcScan can close it once NFC is on again;
     * the unsupported dialog is never kept.
     */
    private var nfcDialog: Dialog? = null
    /**
     * Set by updateToolbar; it decides both the toolbar layout and what the navigation icon does
     * in onNavigationClick.
     */
    private var hasActiveSensor = false
    /**
     * Whichever sensor-ended dialog was shown last; onResume and onDestroyView dismiss it so an
     * old one does not stay on screen.
     */
    private var sensorEndedAlertDialog: AlertDialog? = null
    private val sensorEventUtil: SensorEventUtil = Bootstrapper.getSensorEventUtil()
    private val agreementsManager: AgreementsManager = Bootstrapper.agreementsManager
    /**
     * True only between onResume and onPause, so a running collector loop stops at its next turn
     * once the fragment pauses.
     */
    private var isScanActive = false
    /**
     * The one collector coroutine; each observeScanState call replaces it, and onPause cancels it.
     */
    private var scanStateJob: Job? = null

    /**
     * Registered only while the Bluetooth dialog is up. Any adapter state change, not only a
     * change to on, closes that dialog and resumes collecting.
     */
    private val bluetoothStateReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                btDialog?.let {
                    if (it.isShowing) {
                        it.dismiss()
                    }
                    // Inside let, so the collector restarts only when a Bluetooth dialog was
                    // created.
                    observeScanState()
                }
            }
        }
    }
    private val nfcReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED == action) {
                // A broadcast without the extra falls back to STATE_OFF and is handled as NFC
                // going off.
                val state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)
                // Turning NFC back on is not handled here; the next onResume runs startNfcScan,
                // which closes the disabled dialog.
                if(state == NfcAdapter.STATE_OFF || state == NfcAdapter.STATE_TURNING_OFF) {
                    showNfcErrorDialog()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is built only when the signature check passes; otherwise the process ends with
        // status 0.
        if (!PermissionUtils.isAppSignatureValid()) exitProcess(0)
        // Tied to this fragment's lifecycle, so the system back press goes to the apply step only
        // while this screen is started.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
        binding = FragmentNewSensorScanBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateToolbar()
        binding.helpItemTitleScanSensorLabel.setOnClickListener { onHelpClick(it) }
        binding.backBtn.setOnClickListener{onBackClick(it)}
        binding.alarmUnavailableBadge.setOnClickListener { onAlarmBadgeClick(it) }
        // Keeps the drawer's home item marked as selected while this screen shows.
        tridentMainViewModel.checkDrawerMenuItem(UiEvent.MenuSelected(R.id.navigation_item_home))
    }


    override fun onResume() {
        super.onResume()
        // The scan and the flag are set before startNfcScan, because it may call observeScanState,
        // and that loop ends at once if isScanActive is still false.
        viewModel.startScan()
        isScanActive = true
        tridentMainViewModel.enableNfc()
        startNfcScan()
        // Checked on every resume; an earlier ended-sensor dialog is closed first so a new one
        // does not stack on it.
        if (sensorEventUtil.isSensorEndedDetected(prefs)) {
            sensorEndedAlertDialog?.dismiss()
            handleStoredSensorAlarms()
        }
    }

    override fun onPause() {
        // Cancelling stops the collector at its suspended receive, and the cleared flag stops any
        // loop launched after this point.
        isScanActive = false
        scanStateJob?.cancel()
        tridentMainViewModel.disableNfc()
        try {
            // Pairs with the registration in startNfcScan. unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered, and the catch keeps
            // that from ending onPause.
            requireContext().unregisterReceiver(nfcReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        alarmUnavailableDialogHelper.dismissDialog()
        sensorEndedAlertDialog?.dismiss()
        // The dismiss listener would run after the fragment is detached, so the receiver is
        // unregistered here instead.
        btDialog?.setOnDismissListener(null)
        // isShowing stands for whether the receiver is still registered: showBtDialog registers
        // it, and the dismiss listener cleared above would otherwise remove it.
        if (btDialog?.isShowing == true) requireContext().unregisterReceiver(bluetoothStateReceiver)
        btDialog?.dismiss()
    }
    override fun onNavigationClick() {
        // With an active sensor the icon is a close icon that opens the main graph; without one it
        // is a menu icon that toggles the drawer.
        if (hasActiveSensor) {
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.Home.key)
            NavigationHelper.navigateToNavGraph(navController)
        } else
            tridentMainViewModel.shouldToggleDrawer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The collector restarts whether or not Bluetooth was turned on. The foreground service is
        // updated only when both the Bluetooth and the nearby-devices permissions are granted.
        if (requestCode == ENABLE_BLUETOOTH_REQUEST) {
            btDialog?.let {
                it.dismiss()
                observeScanState()
                if (PermissionUtils.isBluetoothPermissionGranted() &&
                    PermissionUtils.isNearbyDevicesPermissionGranted()
                ) {
                    viewModel.updateForegroundService()
                }
            }
        }
    }

    private fun processBackPressed() {
        // Same destination as the back button and the NFC dialog's No button.
        NavigationHelper.navigateToSensorActivation(navController,"newSensorApplyFragment")
    }

    private fun startNfcScan() {
        val filter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        // Registered on every resume and removed on every pause, so one registration is live at a
        // time.
        ContextCompat.registerReceiver(requireContext(), nfcReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // NFC must be both enabled and supported; otherwise showNfcErrorDialog chooses which error
        // to show. If a disabled dialog is left over, for example after a visit to settings, it is
        // closed before collecting resumes.
        if (NfcSupport.isNfcEnabled(requireContext()) && NfcSupport.isNfcSupported(requireContext())) {
            val dialogWasShowing = nfcDialog?.isShowing == true
            if (dialogWasShowing) {
                nfcDialog?.dismiss()
                observeScanState()
            } else {
                observeScanState()
            }
        } else {
            showNfcErrorDialog()
        }
    }

    private fun showBtDialog() {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered before the dialog appears; the dismiss listener removes it again, and the
        // Next button dismisses first, so the receiver is live only while the dialog is up.
        ContextCompat.registerReceiver(requireContext(), bluetoothStateReceiver, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED)
        btDialog = requireContext().showDialog {
            setTitle(getString(R.string.enable_bluetooth_activation_title))
            setMessage(getString(R.string.enable_bluetooth_activation_msg))
            setPositiveButton(getString(R.string.next)) { dialog, _ ->
                dialog.dismiss()
                // The result arrives in onActivityResult under ENABLE_BLUETOOTH_REQUEST.
                startActivityForResult(
                    Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE
                    ), ENABLE_BLUETOOTH_REQUEST
                )
            }
            setCancelable(false)
            setOnDismissListener {
                requireContext().unregisterReceiver(bluetoothStateReceiver)
            }
        }
    }

    private fun onHelpClick(view: View) {
        ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Others.HowToScanNewSensor.key)
        navigateTo(navController, R.id.startSensorTutorialFragment)
    }

    private fun onBackClick(view: View) {
        processBackPressed()
    }

    private fun showNfcErrorDialog() {
        // Unsupported is checked first, and its OK finishes the activity. Disabled offers NFC
        // settings (Yes) or a return to the apply step (No).
        when {
            !NfcSupport.isNfcSupported(requireContext()) -> {
                requireContext().showDialog {
                    setTitle(getString(R.string.error_nfc_unsupported))
                    setIcon(R.drawable.ic_error_default)
                    setCancelable(false)
                    setMessage(getString(R.string.nfcUnsupported))
                    setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                        requireActivity().finish()
                    }
                }
            }
            !NfcSupport.isNfcEnabled(requireContext()) -> {
                // Replaces any earlier disabled dialog so repeated broadcasts do not stack
                // dialogs.
                nfcDialog?.dismiss()
                nfcDialog = requireContext().showDialog {
                    setTitle(getString(R.string.error_nfc_disabled))
                    setCancelable(false)
                    setIcon(R.drawable.ic_error_default)
                    setMessage(getString(R.string.turnOnNfcPrompt))
                    setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                        startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                        dialog.dismiss()
                    }
                    setNegativeButton(getString(R.string.no)) { dialog, _ ->
                        dialog.dismiss()
                        NavigationHelper.navigateToSensorActivation(navController,"newSensorApplyFragment")
                    }
                }
            }
        }
    }

    /**
     * Collects scan states until isScanActive turns false. Transition and error states break the
     * loop, and the dialog or error callback that follows calls this again. Each call cancels the
     * previous collector before launching a new one, so only one reads the channel.
     */
    private fun observeScanState() {
        scanStateJob?.cancel()
        scanStateJob = lifecycleScope.launch {
            // receive() suspends until the view model sends a state; reset and warm-up states keep
            // the loop going.
            while (isScanActive) {
                when (val scanState = viewModel.scanState.receive()) {

                    is SensorScanState.ResetState -> startNfcListening()

                    is SensorScanState.TransitionState -> {
                        // Tag listening stops so no tag is read while a dialog waits for the user.
                        stopNfcListening()
                        when (scanState.type) {
                            SensorScanState.TransitionType.TRANSITION -> showSensorTransitionDialog()
                            SensorScanState.TransitionType.BLUETOOTH -> showBtDialog()
                            else -> {}
                        }
                        // Ends the coroutine. The transition dialog's OK, or the Bluetooth
                        // receiver and result, start a new one.
                        break
                    }
                    is SensorScanState.ErrorState -> {
                        stopNfcListening()

                        val sensorErrorType = scanState.error
                        // The error callback restarts the collector after the error is handled, so
                        // the loop must break rather than keep reading.
                        showSensorError(sensorErrorType)

                        when (sensorErrorType) {
                            SensorState.SensorError.SENSOR_TERMINATED,
                            SensorState.SensorError.SENSOR_INSERTION_FAILURE,
                            SensorState.SensorError.SENSOR_EXPIRED -> {
                                // These errors end the sensor, so the stored ending time is zeroed
                                // and the toolbar is rebuilt from the current sensor state.
                                prefs.edit().putLong("SENSOR_ENDING_AT", 0L).apply()
                                updateToolbar()
                            }
                            else -> {}
                        }
                        break
                    }
                    is SensorScanState.WarmupState -> NavigationHelper.navigateToSensorActivation(navController, "newSensorWarmupFragment")
                }
            }
        }
    }

    private fun showSensorError(sensorError: SensorState.SensorError) {
        // Each error is passed straight to a new SensorErrorObserver; the lambda given here is its
        // callback, which restarts the collector.
        SensorErrorObserver(requireContext(), navController) {
            observeScanState()
        }.errorObserver.onChanged(Event2(sensorError))
    }

    private fun onSensorReplaced() {
        // Records the sensor as inactive in analytics before the dialog shows;
        // onSensorInsertionFailed and onSensorExpired follow the same pattern.
        ServiceDirectory.INSTANCE.analyticsManager.property(
            Properties.SensorType.ACTIVE_SENSOR_TYPE.key,
            "sensor_became_inactive"
        )
        ServiceDirectory.INSTANCE.analyticsManager.property(
            "sensor_status",
            "FALSE"
        )
        showSensorTerminatedDialog()
    }

    private fun onSensorInsertionFailed() {
        ServiceDirectory.INSTANCE.analyticsManager.property(
            Properties.SensorType.ACTIVE_SENSOR_TYPE.key,
            "sensor_became_inactive"
        )
        ServiceDirectory.INSTANCE.analyticsManager.property(
            "sensor_status",
            "FALSE"
        )
        showInsertionFailureDialog()
    }

    private fun onSensorExpired() {
        ServiceDirectory.INSTANCE.analyticsManager.property(
            Properties.SensorType.ACTIVE_SENSOR_TYPE.key,
            "sensor_became_inactive"
        )
        // Only expiry also logs a separate event.
        ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Sensor.SENSOR_EXPIRED.key)
        ServiceDirectory.INSTANCE.analyticsManager.property(
            "sensor_status",
            "FALSE"
        )
        showSensorExpiredDialog()
    }

    /**
     * Flags are tested in a fixed order: insertion failure, then replacement, then expiry, so one
     * dialog shows per resume. Each OK clears only its own flag, and any other set flag can show
     * on a later resume if an ended sensor is still detected.
     */
    private fun handleStoredSensorAlarms() {
        if (prefs.getBoolean("ALARM_INSERT_FAIL_DETECTION", false)) {
            onSensorInsertionFailed()
        } else if (prefs.getBoolean("ALARM_REPLACE_SENSOR_DETECTION", false)) {
            onSensorReplaced()
        } else if (prefs.getBoolean("ALARM_SENSOR_ENDED_DETECTION", false)) {
            onSensorExpired()
        }
    }

    private fun showSensorTerminatedDialog() {
        val title = getString(R.string.error_sensor_terminated_title)
        val message = getString(R.string.error_sensor_terminated_msg)
        sensorEndedAlertDialog = requireContext().showDialog {
            setTitle(title)
            setMessage(message)
            setIcon(R.drawable.ic_warning_default_red)
            setCancelable(false)
            setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // Clearing this flag and the ending time keeps the next resume from reopening the
                // dialog. After that, notifications are cleared and agreements are checked in the
                // fragment's scope.
                prefs.edit().putBoolean("ALARM_REPLACE_SENSOR_DETECTION", false).putLong("SENSOR_ENDING_AT", 0L).apply()
                clearSensorNotifications()
                lifecycleScope.launch {
                    agreementsManager.checkAgreements()
                }
            }
        }
    }

    private fun showSensorExpiredDialog() {
        val title = getString(R.string.error_sensor_expired_title)
        val message = getString(R.string.error_sensor_expired_msg)
        sensorEndedAlertDialog = requireContext().showDialog {
            setTitle(title)
            setMessage(message)
            setIcon(R.drawable.ic_warning_default_red)
            setCancelable(false)
            setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // Same steps as the terminated dialog, but for the expiry flag.
                prefs.edit().putBoolean("ALARM_SENSOR_ENDED_DETECTION", false).putLong("SENSOR_ENDING_AT", 0L).apply()
                clearSensorNotifications()
                lifecycleScope.launch {
                    agreementsManager.checkAgreements()
                }
            }
        }
    }

    private fun showInsertionFailureDialog() {
        val title = getString(R.string.error_sensor_insertion_failure_title)
        val message = getString(R.string.error_sensor_insertion_failure_msg)
        sensorEndedAlertDialog = requireContext().showDialog {
            setTitle(title)
            setMessage(message)
            setCancelable(false)
            setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // Same steps again, but for the insertion-failure flag; this dialog sets no icon.
                prefs.edit().putBoolean("ALARM_INSERT_FAIL_DETECTION", false).putLong("SENSOR_ENDING_AT", 0L).apply()
                clearSensorNotifications()
                lifecycleScope.launch {
                    agreementsManager.checkAgreements()
                }
            }
        }
    }

    private fun showSensorTransitionDialog() {
        ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Others.NewlyAssociatedDevice.key)
        requireContext().showDialog {
            setMessage(getString(R.string.sensorTransitionModal))
            setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
                // Collecting resumes only after OK, since the loop broke when this dialog was
                // opened.
                observeScanState()
            }
            // Written inside the builder block, so the flag is set when the dialog is built,
            // whether or not OK is tapped; commit writes at once.
            prefs.edit().putBoolean("SENSOR_TRANSITION_SHOWN_STATE", true).commit()
        }
    }

    private fun startNfcListening() {
        // Handles one tag per registration: the listener hands the tag to the view model and
        // unregisters itself. While isAlarmsUnavailableDnd() is true, tags are ignored and
        // listening stays on.
        tridentMainViewModel.registerNfcListener {
            if(!NotificationUtils.isAlarmsUnavailableDnd()) {
                viewModel.activateTag(it)
                stopNfcListening()
            }
        }
    }

    private fun stopNfcListening() {
        tridentMainViewModel.unregisterNfcListener()
    }
    private fun updateToolbar() {
        // Read fresh each time; called when the view is created and after the ending errors in the
        // collector.
        hasActiveSensor = Bootstrapper.isSensorActiveNow()
        if (hasActiveSensor) binding.toolbar.toolbarLayout.showTitleWithIcon(this, R.string.error_sensor_not_active_title,
            R.drawable.ic_close)
        else {
            binding.toolbar.toolbarLayout.showLogoWithMenu(this, R.drawable.ic_toolbar_logo,
                R.drawable.ic_menu)
            binding.toolbar.toolbarLayout.setAccessibilityContentDescription(0)
        }
    }

    private fun showAlarmUnavailableDialog(
        alarmConditionFailure: AlarmConditionFailure
    ){
        // Unless the fixed low alarm is enabled, only the badge shows and no dialog opens.
        if (NotificationUtils.isFixedLowAlarmEnabled()) {
            alarmUnavailableDialogHelper.handleAlarmUnavailableFailure(alarmConditionFailure)
        }
    }

    private fun onAlarmBadgeClick(view: View) {
        currentAlarmConditionFailure?.let {
            alarmUnavailableDialogHelper.handleAlarmUnavailableFailure(it)
        }
    }

    /**
     * Only Nearby devices, Bluetooth and DND failures open the dialog; other states only update the badge.
     */
    override fun handleAlarmsUnavailableStateChange(
        alarmConditionFailure: AlarmConditionFailure
    ) {
        currentAlarmConditionFailure = alarmConditionFailure
        when (alarmConditionFailure) {
            // Success hides the badge and closes any open dialog.
            AlarmConditionFailure.Success -> {
                binding.alarmUnavailableBadge.visibility = View.GONE
                alarmUnavailableDialogHelper.dismissDialog()
            }
            is AlarmConditionFailure.NearByDevicesFailed,
            is AlarmConditionFailure.BluetoothFailed,
            is AlarmConditionFailure.DndAccessFailed -> {
                binding.alarmUnavailableBadge.visibility = View.VISIBLE
                showAlarmUnavailableDialog(alarmConditionFailure)
            }
            is AlarmConditionFailure.SensorSignalFailed -> {
                // Without a paired sensor, a signal failure leaves the badge and dialog as they
                // were.
                if (SensorEventUtil.isSensorPaired()) {
                    binding.alarmUnavailableBadge.visibility = View.VISIBLE
                    alarmUnavailableDialogHelper.dismissDialog()
                }
            }

            else -> {
                binding.alarmUnavailableBadge.visibility = View.VISIBLE
                alarmUnavailableDialogHelper.dismissDialog()
            }
        }
    }
    override fun onActionClick() {
        super.onActionClick()
    }

    /**
     * Clears everything tied to the ended sensor: all notifications, one alarm, the signal-loss
     * sound channel and the foreground service. It then refreshes the shared terminated live data
     * so observers see the change.
     */
    fun clearSensorNotifications() {
        Bootstrapper.tridentNotificationsManager.clearAllNotifications()
        Bootstrapper.alarmManager.dismissAlarm(6)
        Bootstrapper.mediaSoundManager.stopChannel("Signal Loss Notification Channel ID")
        Bootstrapper.stopMobileForegroundService()
        tridentMainViewModel.refreshSensorTerminatedLiveData()
    }
}
