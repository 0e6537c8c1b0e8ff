/*
 * Shows the "apply a new sensor" step of sensor activation, and its next button moves on to the
 * scan step. On every resume it checks NFC first: it shows a blocking dialog if NFC is
 * unsupported, or an enable prompt if NFC is off. Unless the main activity manager reports its
 * AUDND dialog as showing, it then reads sensor-ended flags from shared preferences. The first
 * flag found set picks insert-failure, replace-sensor or expired handling. Each of these records
 * analytics, clears isSensorActivated and shows a non-cancellable dialog whose OK clears that
 * flag, resets alerts and rechecks agreements. isSensorActivated, read from Bootstrapper when the
 * view is created, decides how the toolbar, the navigation icon and back press behave.
 */
package com.renlalio.trident.app.ui.physical.view

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.renlalio.trident.app.core.alarms.AlarmUnavailableDialogHelper
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.UiEvent
import com.renlalio.trident.app.ui.common.observers.NavigationObserver
import com.renlalio.trident.app.ui.physical.viewModel.NewSensorActivationViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NfcSupport
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.SensorEventUtil
import com.renlalio.trident.app.util.bindClick
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.setOnClick
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import databinding.NewSensorApplyBinding
import kotlinx.coroutines.launch

/**
 * Registers as the toolbar listener in updateToolbarForSensorState, so the toolbar's navigation
 * icon reaches onNavigationClick.
 */
class NewSensorApplyFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    /**
     * Only sensorIsWarmingUp is read, in onCreate, to skip this screen and go to the warmup step.
     */
    private val args: NewSensorApplyFragmentArgs by navArgs()
    private val newSensorActivationViewModel: NewSensorActivationViewModel by viewModels()
    /**
     * The sensor-ended flags and SENSOR_ENDING_AT live in these preferences; the same object is
     * passed to SensorEventUtil.isSensorEndedDetected, so detection and clearing use one store.
     */
    private val prefs: SharedPreferences by lazy { Bootstrapper.sharedPreferences }
    private lateinit var binding: NewSensorApplyBinding
    /**
     * Lazy because requireActivity() throws before the fragment is attached; the helper is first
     * touched from callbacks and onDestroyView, after attachment.
     */
    private val alarmUnavailableDialogHelper by lazy {
        AlarmUnavailableDialogHelper(
            requireActivity(),
            this
        )
    }
    private val agreementsManager = Bootstrapper.agreementsManager
    /**
     * Last failure passed to handleAlarmsUnavailableStateChange; a badge click replays it, and
     * while it is still null the click does nothing.
     */
    private var currentAlarmConditionFailure: AlarmConditionFailure? = null
    /**
     * Set true only by updateToolbarForSensorState when Bootstrapper reports an active sensor;
     * every sensor-ended handler and the home navigation reset it to false.
     */
    private var isSensorActivated: Boolean = false
    private val tridentMainActivityManager = Bootstrapper.getTridentMainActivityManager()
    private val sensorEventUtil = SensorEventUtil

    /**
     * Holds whichever of the three sensor-ended dialogs was built last, so onResume and
     * onDestroyView can dismiss it; each new dialog overwrites the reference.
     */
    private var sensorEndedAlertDialog: AlertDialog? = null

    /**
     * Only the NFC-disabled prompt is stored here, so onResume can close it once NFC is on again;
     * the unsupported dialog is not kept.
     */
    private var nfcDialog: Dialog? = null
    private val TAG: String = NewSensorApplyFragment::class.java.name

    /**
     * Logs one sensor_error_streaming event tagged with module "sensor", action "stream" and the
     * given code.
     */
    private fun sendStreamingErrorEvent(errorCode: String) {
        val analyticsBundle = Bundle().apply {
            putString("module", "sensor")
            putString("action", "stream")
            putString("errorCode", errorCode)
        }
        ServiceDirectory.INSTANCE.analyticsManager.event(
            "sensor_error_streaming", analyticsBundle
        )
    }

    /**
     * Sends two events every time: sensor_terminated with the bundle, and a bare
     * sensor_terminated_expired, whatever the end reason is. For example, handleReplaceSensorState
     * passes ("sensorTerminated", "365"), which gives those two events and no streaming event.
     */
    private fun sendTerminatedEvent(endReason: String, errorCode: String) {
        val analyticsBundle = Bundle().apply {
            putString("module", "sensor")
            putString("action", "terminate")
            putString("endReason", endReason)
            putString("errorCode", errorCode)
        }
        ServiceDirectory.INSTANCE.analyticsManager.event(
            "sensor_terminated", analyticsBundle
        )
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_terminated_expired")
        // The extra streaming-error event goes out only when the error code is "337".
        if (errorCode == "337") {
            sendStreamingErrorEvent("337")
        }
    }

    /**
     * Runs in lifecycleScope, so the check is cancelled if the fragment is destroyed first; it is
     * the path taken on resume when no sensor-ended flag is set.
     */
    private fun checkAgreements() {
        lifecycleScope.launch { agreementsManager.handleAgreementsCheck(false) }
    }

    /**
     * Unlike the replace and expired handlers, this one sends no terminated event; it only updates
     * the two properties before showing its dialog.
     */
    private fun handleInsertFailureState() {
        ServiceDirectory.INSTANCE.analyticsManager.property(
            Properties.SensorType.ACTIVE_SENSOR_TYPE.key, "sensor_became_inactive"
        )
        ServiceDirectory.INSTANCE.analyticsManager.property(
            "sensor_status", "FALSE"
        )
        isSensorActivated = false
        showInsertFailureDialog()
    }

    private fun handleReplaceSensorState() {
        ServiceDirectory.INSTANCE.analyticsManager.property(
            Properties.SensorType.ACTIVE_SENSOR_TYPE.key, "sensor_became_inactive"
        )
        ServiceDirectory.INSTANCE.analyticsManager.property(
            "sensor_status", "FALSE"
        )
        sendTerminatedEvent("sensorTerminated", "365")
        isSensorActivated = false
        showSensorTerminatedDialog()
    }

    /**
     * Only this handler also sends the SENSOR_EXPIRED event before the terminated events.
     */
    private fun handleSensorExpiredState() {
        ServiceDirectory.INSTANCE.analyticsManager.property(
            Properties.SensorType.ACTIVE_SENSOR_TYPE.key, "sensor_became_inactive"
        )
        ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Sensor.SENSOR_EXPIRED.key)
        ServiceDirectory.INSTANCE.analyticsManager.property(
            "sensor_status", "FALSE"
        )
        isSensorActivated = false
        // Passes "sensorExpired" with error code "337". This sends the terminated events and
        // the streaming-error event, which is keyed on the error code.
        sendTerminatedEvent("sensorExpired", "337")
        showSensorExpiredDialog()
    }

    /**
     * The branch order sets a priority. If both the insert-failure and sensor-ended flags are set,
     * only the insert failure is handled now. The other flag stays set and is picked up on a later
     * resume, after OK has cleared the first one. With no flag set, nothing happens.
     */
    private fun handleSensorEndedDetection() {
        when {
            prefs.getBoolean(
                "ALARM_INSERT_FAIL_DETECTION", false
            ) -> handleInsertFailureState()

            prefs.getBoolean(
                "ALARM_REPLACE_SENSOR_DETECTION", false
            ) -> handleReplaceSensorState()

            prefs.getBoolean(
                "ALARM_SENSOR_ENDED_DETECTION", false
            ) -> handleSensorExpiredState()
        }
    }

    /**
     * The clicked view is not used; the stored failure is handed to the helper, which decides what
     * to show.
     */
    private fun onAlarmBadgeClicked(v: View) {
        currentAlarmConditionFailure?.let { failure ->
            alarmUnavailableDialogHelper.handleAlarmUnavailableFailure(failure)
        }
    }

    /**
     * The dialog only appears when the fixed low alarm is enabled; the caller shows the badge
     * either way, so the user can still open the dialog from it.
     */
    private fun showAlarmUnavailableFailure(failure: AlarmConditionFailure) {
        if (NotificationUtils.isFixedLowAlarmEnabled()) {
            alarmUnavailableDialogHelper.handleAlarmUnavailableFailure(failure)
        }
    }

    /**
     * OK clears only ALARM_INSERT_FAIL_DETECTION and zeroes SENSOR_ENDING_AT, so the next resume
     * does not detect the same state again. The apply() write is asynchronous, but in-memory reads
     * see it at once.
     */
    private fun showInsertFailureDialog() {
        val title = getString(R.string.error_sensor_insertion_failure_title)
        val message = getString(R.string.error_sensor_insertion_failure_msg)
        sensorEndedAlertDialog = showDialog(requireContext()) {
            setTitle(title)
            setMessage(message)
            setCancelable(false)
            setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                prefs.edit()
                    .putBoolean("ALARM_INSERT_FAIL_DETECTION", false)
                    .putLong("SENSOR_ENDING_AT", 0L)
                    .apply()
                resetSensorAlerts()
                lifecycleScope.launch {
                    agreementsManager.checkAgreements()
                }
            }
        }
    }

    /**
     * The when has no else branch, so with NFC both supported and enabled nothing is shown.
     */
    private fun showNfcDialogs() {
        when {
            // Unsupported is checked first. Its dialog cannot be cancelled and finishes the
            // activity, because the flow cannot go on without NFC; the activity is taken now, as
            // the screen may have been left by the time OK is pressed.
            !NfcSupport.isNfcSupported(requireContext()) -> {
                val mainActivity = requireActivity()
                showDialog(mainActivity) {
                    setTitle(getString(R.string.error_nfc_unsupported))
                    setIcon(2131230942)
                    setCancelable(false)
                    setMessage(getString(R.string.nfcUnsupported))
                    setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                        mainActivity.finish()
                    }
                }
            }

            // Yes opens the system NFC settings. When the user comes back, onResume finds NFC
            // enabled and dismisses this stored dialog if it is still showing.
            !NfcSupport.isNfcEnabled(requireContext()) -> {
                nfcDialog = showDialog(requireContext()) {
                    setTitle(getString(R.string.error_nfc_disabled))
                    setCancelable(false)
                    setIcon(2131230942)
                    setMessage(getString(R.string.turnOnNfcPrompt))
                    setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                        startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                        dialog.dismiss()
                    }
                    setNegativeButton(getString(R.string.no)) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Same flow as the insertion-failure dialog, but with a red warning icon; OK clears
     * ALARM_REPLACE_SENSOR_DETECTION.
     */
    private fun showSensorTerminatedDialog() {
        val title = getString(R.string.error_sensor_terminated_title)
        val message = getString(R.string.error_sensor_terminated_msg)
        val icon = R.drawable.ic_warning_default_red
        sensorEndedAlertDialog = showDialog(requireContext()) {
            setTitle(title)
            setMessage(message)
            setIcon(icon)
            setCancelable(false)
            setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                prefs.edit()
                    .putBoolean("ALARM_REPLACE_SENSOR_DETECTION", false)
                    .putLong("SENSOR_ENDING_AT", 0L)
                    .apply()
                resetSensorAlerts()
                lifecycleScope.launch {
                    agreementsManager.checkAgreements()
                }
            }
        }
    }

    /**
     * OK clears ALARM_SENSOR_ENDED_DETECTION and SENSOR_ENDING_AT, then resets alerts and rechecks
     * agreements, matching the other two sensor-ended dialogs.
     */
    private fun showSensorExpiredDialog() {
        val title = getString(R.string.error_sensor_expired_title)
        val message = getString(R.string.error_sensor_expired_msg)
        val icon = R.drawable.ic_warning_default_red
        sensorEndedAlertDialog = showDialog(requireContext()) {
            setTitle(title)
            setMessage(message)
            setIcon(icon)
            setCancelable(false)
            setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                prefs.edit()
                    .putBoolean("ALARM_SENSOR_ENDED_DETECTION", false)
                    .putLong("SENSOR_ENDING_AT", 0L)
                    .apply()
                resetSensorAlerts()
                lifecycleScope.launch {
                    agreementsManager.checkAgreements()
                }
            }
        }
    }

    /**
     * With an active sensor, the toolbar shows a title with a close icon and onNavigationClick
     * goes home. Otherwise it shows the logo and menu icon, and the navigation click toggles the
     * drawer.
     */
    private fun updateToolbarForSensorState() {
        isSensorActivated = Bootstrapper.isSensorActiveNow()
        if (isSensorActivated) {
            // Set Analytics Property
            ServiceDirectory.INSTANCE.analyticsManager.property(
                Properties.SensorType.ACTIVE_SENSOR_TYPE.key, "FSL3"
            )
            ServiceDirectory.INSTANCE.analyticsManager.property(
                Properties.SensorType.SENSOR_TYPE.key, "FSL3"
            )
            ServiceDirectory.INSTANCE.analyticsManager.property(
                "sensor_status", "TRUE"
            )
            binding.toolbar.toolbarLayout.showTitleWithIcon(
                this,
                R.string.error_sensor_not_active_title,
                R.drawable.ic_close
            )
        } else {
            binding.toolbar.toolbarLayout.showLogoWithMenu(
                this,
                R.drawable.ic_toolbar_logo,
                R.drawable.ic_menu
            )
            // When the logo is shown, the page title is widened to fill the toolbar width.
            val params = binding.toolbar.pageTitle.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            binding.toolbar.pageTitle.layoutParams = params
            binding.toolbar.toolbarLayout.setAccessibilityContentDescription(0)
        }
    }

    /**
     * The failure is stored before branching, so a later badge click always replays the latest
     * one. Success hides the badge and closes the helper's dialog. Nearby-devices, DND and
     * Bluetooth failures show the badge and may open the dialog. A sensor signal failure changes
     * nothing unless a sensor is paired; then the badge shows and the dialog closes. Any other
     * failure also shows the badge and closes the dialog.
     */
    override fun handleAlarmsUnavailableStateChange(alarmConditionFailure: AlarmConditionFailure) {
        currentAlarmConditionFailure = alarmConditionFailure
        val isSuccess = alarmConditionFailure == AlarmConditionFailure.Success
        if (isSuccess) {
            binding.alarmUnavailableBadge.visibility = View.GONE
            alarmUnavailableDialogHelper.dismissDialog()
        } else if (alarmConditionFailure is AlarmConditionFailure.NearByDevicesFailed || alarmConditionFailure is AlarmConditionFailure.DndAccessFailed || alarmConditionFailure is AlarmConditionFailure.BluetoothFailed) {
            binding.alarmUnavailableBadge.visibility = View.VISIBLE
            showAlarmUnavailableFailure(alarmConditionFailure)
        } else if (alarmConditionFailure is AlarmConditionFailure.SensorSignalFailed) {
            if (SensorEventUtil.isSensorPaired()) {
                binding.alarmUnavailableBadge.visibility = View.VISIBLE
                alarmUnavailableDialogHelper.dismissDialog()
            }
        } else {
            binding.alarmUnavailableBadge.visibility = View.VISIBLE
            alarmUnavailableDialogHelper.dismissDialog()
        }
    }

    /**
     * The warmup redirect runs before any view exists. The back callback is owned by this
     * fragment, so it only intercepts back presses while the fragment's lifecycle is at least
     * started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (args.sensorIsWarmingUp) {
            NavigationHelper.navigateToSensorActivation(
                navController, "newSensorWarmupFragment"
            )
        }
        requireActivity().onBackPressedDispatcher.addCallback(
            this
        ) { processBackPressed() }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = NewSensorApplyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Closes the alarm and sensor-ended dialogs together with the view, so they do not outlive the
     * screen that built them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        alarmUnavailableDialogHelper.dismissDialog()
        sensorEndedAlertDialog?.dismiss()
    }

    /**
     * When active, the flag is cleared before navigating, so a second click before the screen
     * changes toggles the drawer instead of navigating again.
     */
    override fun onNavigationClick() {
        if (isSensorActivated) {
            // Set Analytics event for navigating home
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.Home.key)
            isSensorActivated = false
            NavigationHelper.navigateToNavGraph(navController)
        } else {
            tridentMainViewModel.shouldToggleDrawer()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * NFC is handled before the early return, so the NFC dialogs still appear while the AUDND
     * dialog is up; only the sensor-ended check and the agreements check are skipped then.
     */
    override fun onResume() {
        super.onResume()
        if (NfcSupport.isNfcEnabled(requireContext()) && NfcSupport.isNfcSupported(requireContext())) {
            if (nfcDialog?.isShowing == true) {
                nfcDialog?.dismiss()
            }
        } else {
            showNfcDialogs()
        }
        if (tridentMainActivityManager.isAUDNDShowing() == true) {
            return
        }
        when {
            sensorEventUtil.isSensorEndedDetected(prefs) -> {
                // Closes a sensor-ended dialog left from an earlier resume before a new one is
                // built, so repeated resumes do not stack dialogs.
                sensorEndedAlertDialog?.dismiss()
                handleSensorEndedDetection()
            }

            else -> {
                checkAgreements()
            }
        }
    }

    /**
     * The three listeners and the stage observer are bound here, each time a view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.applyNewSensorDetailText.text = getString(R.string.sensorPlacementInstruction)
        binding.applyNewSensorBottomDetailText.text =
            getString(R.string.sensorPlacementInstructionNote)
        // app transition notice
        if (Bootstrapper.libreAccountManager.isSignedIn() && !prefs.getBoolean(
                "SENSOR_TRANSITION_SHOWN_STATE", false
            )
        ) {
            showDialog(requireContext()) {
                setMessage(getString(R.string.sensorTransitionModal))
                setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                // This write sits inside the builder block rather than in the OK handler, so the
                // notice counts as shown as soon as it is built and appears at most once.
                prefs.edit().putBoolean("SENSOR_TRANSITION_SHOWN_STATE", true).apply()
            }
        }
        binding.howToApplySensorLabel.bindClick {
            // The config value is turned into a string and parsed; only "true", in any letter
            // case, picks the sensor-selection sheet, and anything else leads to the tutorial.
            val isSensorSelectionSupported =
                AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.SelectSensorSupport.toString()).toString()
                    .toBoolean()
            // Set Analytics event for How to apply sensor
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Others.HowToApplyNewSensor.key)
            if (isSensorSelectionSupported) {
                val dialog = SelectSensorBottomSheetFragment()
                dialog.show(
                    requireActivity().supportFragmentManager, "Select Sensor Dialog"
                )
            } else {
                navigateTo(navController, R.id.applySensorTutorialFragment)
            }
        }
        binding.nextBtn.setOnClick {
            NavigationHelper.navigateToSensorActivation(
                navController,
                "newSensorScanFragment"
            )
        }

        binding.alarmUnavailableBadge.setOnClickListener { onAlarmBadgeClicked(it) }
        // Observed with viewLifecycleOwner, so stage-driven navigation stops when the view is
        // destroyed and is not registered twice when it is recreated.
        newSensorActivationViewModel.stageLiveData()
            .observe(viewLifecycleOwner, NavigationObserver(navController).createObserver())
        // Once agreements are updated, the view model refreshes, which can emit a new stage for
        // the observer above.
        agreementsManager.updateAgreements {
            newSensorActivationViewModel.refresh()
        }
        tridentMainViewModel.checkDrawerMenuItem(UiEvent.MenuSelected(R.id.navigation_item_home))

        // Called last, after the binding is in use, so the toolbar and the isSensorActivated flag
        // are set before the user can press back or the navigation icon.
        updateToolbarForSensorState()
    }

    /**
     * Mirrors the toolbar rule: with an active sensor, back returns to the nav graph; otherwise it
     * finishes the hosting activity, if any.
     */
    fun processBackPressed() {
        if (isSensorActivated) {
            NavigationHelper.navigateToNavGraph(navController)
        } else {
            activity?.finish()
        }
    }

    /**
     * Shared by the OK buttons of all three sensor-ended dialogs. It clears every notification,
     * dismisses the alarm with id 6, stops the signal-loss sound channel and the mobile foreground
     * service, then refreshes the terminated live data.
     */
    fun resetSensorAlerts() {
        Bootstrapper.tridentNotificationsManager.clearAllNotifications()
        Bootstrapper.alarmManager.dismissAlarm(6)
        Bootstrapper.mediaSoundManager.stopChannel("Signal Loss Notification Channel ID")
        Bootstrapper.stopMobileForegroundService()
        tridentMainViewModel.refreshSensorTerminatedLiveData()
    }

}
