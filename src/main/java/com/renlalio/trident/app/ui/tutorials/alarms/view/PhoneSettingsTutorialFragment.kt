/*
 * Runs the phone-settings step of the alarms tutorial tour and turns the states posted by the
 * shared AlarmsTutorialViewModel into screen actions. Once the view exists, the fragment
 * subscribes to the view model's event stream and then reports that this step is shown. Each state
 * it receives does one of three things: it opens the app's system settings, shows a nearby-device
 * or notification permission dialog, or navigates to the next tour screen, home or sensor
 * activation. Permission and settings results, the Next button, and both back paths all go back to
 * the view model, which posts the next state. Dialogs are closed before every navigation and when
 * the view is torn down.
 */
package com.renlalio.trident.app.ui.tutorials.alarms.view

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.Event as Event2
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager2
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.tutorials.alarms.viewModel.AlarmsTutorialViewModel
import com.renlalio.trident.app.ui.tutorials.alarms.viewModel.AlarmsTutorialViewModel.PhoneSettingsTutorialState as AlarmsTutorialState
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.PermissionUtils
import com.renlalio.trident.app.util.bindOnClick
import com.airbnb.lottie.LottieDrawable
import com.freestylelibre3.app.es.R
import databinding.FragmentAlarmsTutorialBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneSettingsTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    private lateinit var binding: FragmentAlarmsTutorialBinding

    /**
     * Scoped to the tutorial_apptour_graph navigation graph, so every fragment in that graph
     * shares this instance and its state carries across tour steps.
     */
    private val alarmsTutorialViewModel by navGraphViewModels<AlarmsTutorialViewModel>(R.id.tutorial_apptour_graph)

    /**
     * Fragment-scoped and built by the Bootstrapper factory; read only in the
     * SensorActivationState branch to choose the final destination.
     */
    private val startUpViewModel by viewModels<StartupViewModel> { Bootstrapper.startUpViewModelFactory }

    /**
     * These flags record which Bluetooth permissions have appeared in a multi-permission result,
     * not whether they were granted; they reset once all three have been seen.
     */
    private var bluetoothscan = false
    private var bluetoothConnect = false
    private var bluetoothAdvertise = false

    /**
     * Kept so dismissDialogs can close them later; they hold the last dialog built and are never
     * set back to null.
     */
    private var nearbyDevicePermissionAlertDialog: AlertDialog? = null
    private var notificationPermissionAlertDialog: AlertDialog? = null

    /**
     * Launchers are created as field initializers because the Activity Result API requires
     * registration before the fragment reaches STARTED.
     */
    private val requestPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            onSinglePermissionResult(it)
        }

    /**
     * Used by both dialogs to open the app-details settings screen; whatever the user does there,
     * the result only triggers a fresh permission check.
     */
    private val startActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onBluetoothSettingsResult(it)
        }

    private fun launchBluetoothSettingsForResult() {
        // Request code 1002 goes through the deprecated onActivityResult below to
        // onPhoneSettingsActivityResult. It does not reach startActivityResultLauncher or
        // onBluetoothSettingsResult.
        @Suppress("DEPRECATION")
        startActivityForResult(PermissionUtils.getAppSettingsIntent(), 1002)
    }

    /**
     * The ActivityResult is ignored; the view model checks the current permission state itself.
     */
    private fun onBluetoothSettingsResult(result: ActivityResult) {
        alarmsTutorialViewModel.checkPermissionsAndNavigate()
    }

    /**
     * The result map is keyed by permission name, with true for granted.
     */
    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onMultiplePermissionsResult(it)
        }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout
            .showLogoWithMenu(
                this,
                R.drawable.ic_toolbar_logo,
                R.drawable.ic_arrow_back
            )
        bindTutorialTexts()
        setupNextButton()
        // The observer is registered before onViewCreated stores this tour step, so every state
        // posted while the view is live reaches onTutorialStateChanged.
        alarmsTutorialViewModel.phoneSettingsTutorialEvents.observe(viewLifecycleOwner, phoneSettingsTutorialObserver)
    }

    /**
     * Closes only dialogs that are currently showing, so it can be called repeatedly or before
     * either dialog exists.
     */
    private fun dismissDialogs() {
        if (notificationPermissionAlertDialog != null && notificationPermissionAlertDialog?.isShowing == true) {
            notificationPermissionAlertDialog?.dismiss()
        }

        if (nearbyDevicePermissionAlertDialog != null && nearbyDevicePermissionAlertDialog?.isShowing == true) {
            nearbyDevicePermissionAlertDialog?.dismiss()
        }
    }

    /**
     * The dialogs are built on the activity rather than the view, so they are dismissed here,
     * before the view goes away.
     */
    override fun onDestroyView() {
        dismissDialogs()
        super.onDestroyView()
    }

    private val phoneSettingsTutorialObserver =
        Observer<Event2<AlarmsTutorialState>> {
            onTutorialStateChanged(it)
        }

    /**
     * States are matched in order, by identity for object states and by type for class states. A
     * null content value fails every check, so nothing happens.
     */
    private fun onTutorialStateChanged(it: Event2<AlarmsTutorialState>) {
        val tutorialState = it.getContentIfNotHandled()
        if (tutorialState == AlarmsTutorialState.NearbyDevicesPermissionState) {
            // This state opens settings directly through the legacy request-code path rather than
            // showing a dialog first.
            launchBluetoothSettingsForResult()
        } else if (tutorialState is AlarmsTutorialState.ReadingsRedirectState) {
            showNearbyDevicePermissionDialog(READINGS)
        } else if (tutorialState is AlarmsTutorialState.AlarmsRedirectState) {
            showNearbyDevicePermissionDialog(ALARMS)
        } else if (tutorialState is AlarmsTutorialState.NotificationPermissionState) {
            showNotificationPermissionDialog()
        } else if (tutorialState == AlarmsTutorialState.DoNotDisturbState) {
            dismissDialogs()
            NavigationHelper.navigateToTutorialAppTour(navController, "DO_NOT_DISTURB_FRAGMENT")
        } else if (tutorialState == AlarmsTutorialState.VitaminCTutorialState) {
            dismissDialogs()
            NavigationHelper.navigateToTutorialAppTour(navController, "VITAMIN_C_TUTORIAL_FRAGMENT")
        } else if (tutorialState == AlarmsTutorialState.TreatmentSymptomsMismatchState) {
            dismissDialogs()
            NavigationHelper.navigateToTutorialAppTour(
                navController,
                "TREATMENT_DECISIONS_SYMPTOMS_DO_NOT_MATCH_TUTORIAL_FRAGMENT"
            )
        } else if (tutorialState == AlarmsTutorialState.TreatmentNonActionableState) {
            dismissDialogs()
            NavigationHelper.navigateToTutorialAppTour(
                navController,
                "TREATMENT_DECISIONS_NON_ACTIONABLE_TUTORIAL_FRAGMENT"
            )
        } else if (tutorialState == AlarmsTutorialState.TrendArrowTutorialState) {
            dismissDialogs()
            NavigationHelper.navigateToTutorialAppTour(navController, "TREND_ARROW_TUTORIAL_FRAGMENT")
        } else if (tutorialState == AlarmsTutorialState.SensorActivationState) {
            dismissDialogs()
            // Pops back to agreements_graph inclusively (without saving its state), so that graph
            // and everything above it leave the back stack; only the sensor-activation route uses
            // these options.
            val navOptions =
                NavOptions
                    .Builder()
                    .setPopUpTo(R.id.agreements_graph, true, false)
                    .build()

            // Determine destination and navigate
            val startDest = startUpViewModel.getStartFragmentName()
            // If the start name is "HOME_FRAGMENT", the app goes home without the pop options; any
            // other name is passed on unchanged as sensorActivationDestination.
            if (startDest == "HOME_FRAGMENT") {
                NavigationHelper.navigateToHomeWithOptions(navController)
            } else {
                val args =
                    Bundle().apply {
                        putString("sensorActivationDestination", startDest)
                    }

                NavigationHelper.navigateToSensorActivationWithArgs(navController, args, navOptions)
            }
        } else if (tutorialState == AlarmsTutorialState.HeadphonesAwareTutorialState) {
            dismissDialogs()
            NavigationHelper.navigateToTutorialAppTour(navController, "HEADPHONES_AWARE_TUTORIAL_FRAGMENT")
        }
    }

    /**
     * Back does not pop this screen; it asks the view model to move to the next tutorial step.
     */
    private fun processBackPressed() {
        alarmsTutorialViewModel.showNextAlarmsTutorial()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as owner, so the callback is removed when the fragment is
        // destroyed. System back and the toolbar arrow both end in showNextAlarmsTutorial.
        requireActivity().onBackPressedDispatcher.addCallback(this) { processBackPressed() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAlarmsTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // Called after the observer is in place; the view model answers by posting a state that
        // onTutorialStateChanged handles.
        alarmsTutorialViewModel.navigateToPhoneSettingsTutorial()
    }

    /**
     * Any result that reaches this legacy callback triggers the battery-optimization check,
     * whatever the request code or grant values.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        alarmsTutorialViewModel.onBatteryOptimizationCheck()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        alarmsTutorialViewModel.onPhoneSettingsActivityResult(requestCode, resultCode, data)
    }

    /**
     * Adds nothing to the base behaviour.
     */
    override fun onActionClick() {
        super.onActionClick()
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    /**
     * For example, {ADVERTISE=true, CONNECT=false, SCAN=false}: the first two entries set their
     * flags, SCAN records the denial and sets its flag, and after that third entry all flags are
     * true. setBluetoothGranted(true) and a permission check then run once, and the flags are
     * cleared. If a result lacks one key, the flags already set carry over to the next result.
     */
    private fun onMultiplePermissionsResult(permissions: Map<String, Boolean>) {
        for (permission in permissions) {
            when (permission.key) {
                Manifest.permission.BLUETOOTH_ADVERTISE -> {
                    bluetoothAdvertise = true
                }

                Manifest.permission.BLUETOOTH_CONNECT -> {
                    bluetoothConnect = true
                }

                Manifest.permission.BLUETOOTH_SCAN -> {
                    if (!permission.value) {
                        PermissionUtils.setBluetoothScanDenied(true)
                    }
                    bluetoothscan = true
                }
            }

            if (bluetoothAdvertise && bluetoothConnect && bluetoothscan) {
                PermissionUtils.setBluetoothGranted(true)
                alarmsTutorialViewModel.checkPermissionsAndNavigate()
                bluetoothAdvertise = false
                bluetoothConnect = false
                bluetoothscan = false
            }
        }
    }

    /**
     * The grant value is not used; the view model re-reads the permission state.
     */
    private fun onSinglePermissionResult(isGranted: Boolean?) {
        alarmsTutorialViewModel.checkPermissionsAndNavigate()
    }

    private fun setupNextButton() {
        binding.btnNext.bindOnClick {
            alarmsTutorialViewModel.checkPermissionsAndNavigate()
        }
    }

    private fun bindTutorialTexts() {
        binding.txtGlucoseAlarmHeader.text =
            getString(R.string.alarms_tutorial_check_settings)

        // The settings-check text is used only when alarms are unsupported and none is enabled. If
        // either condition is false, for example when alarms are supported, the alarms text is
        // shown.
        if (!NotificationUtils.areAlarmsSupported() && !NotificationUtils.isAnyAlarmEnabled()) {
            binding.txtGlucoseAlarmTitle.text =
                getString(R.string.phone_settings_check_msg)
        } else {
            binding.txtGlucoseAlarmTitle.text =
                getString(R.string.alarms_tutorial_check_settings_msg1)
        }

        // Lets links inside the title text respond to taps.
        binding.txtGlucoseAlarmTitle.movementMethod =
            LinkMovementMethod.getInstance()

        binding.lottieAnimationView.apply {
            setAnimation(R.raw.fls2_t4)
            // The animation loops for as long as the view is shown.
            repeatCount = LottieDrawable.INFINITE
        }
    }

    /**
     * Any other tutorialType leaves message null, so the dialog shows only its title. The dialog
     * cannot be cancelled, so Next is the only way out of it.
     */
    private fun showNearbyDevicePermissionDialog(tutorialType: String) {
        dismissDialogs()
        var message: String? = null
        if (tutorialType == READINGS) {
            message = getString(R.string.allow_nearby_device_readings_body)
        } else if (tutorialType == ALARMS) {
            message = getString(R.string.allow_nearby_device_alarms_body)
        }
        nearbyDevicePermissionAlertDialog =
            AlertDialog
                .Builder(
                    requireActivity(),
                    R.style.Abbott_Dialog_Alert
                ).setTitle(
                    getString(R.string.allow_nearby_device_title)
                ).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.next_UPPERCASE)
                ) { dialog, id -> onNearbyDialogNext(dialog) }
                .create()
        nearbyDevicePermissionAlertDialog?.show()
    }

    /**
     * Opens app settings when the system would show a rationale (the permission was denied before)
     * or a Bluetooth request has already been made. Otherwise it asks for the permissions
     * directly.
     */
    private fun onNearbyDialogNext(dialog: DialogInterface) {
        dialog.dismiss()
        val activity = this.activity
        if (activity == null) return
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) ||
            PermissionUtils.wasBluetoothRequested()
        ) { // Permission denied, redirect User to app settings
            { "Nearby Device Permission Redirect to app settings, they have to find the right permission" }
            // Bluetooth is marked as granted before the user reaches settings; the check after
            // returning goes through onBluetoothSettingsResult.
            PermissionUtils.setBluetoothGranted(true)
            val activityPackageName = activity.packageName
            val intent =
                Intent().apply {
                    setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    data = Uri.fromParts("package", activityPackageName, null)
                }

            startActivityResultLauncher.launch(intent)
        } else { // Permission not yet requested or we're asking for the first time
            requestBluetoothPermissions()
        }
    }

    private fun requestBluetoothPermissions() {
        // The three Bluetooth permissions below were added in API 31, so on API 30 and lower the
        // method returns without a request and no result callback runs.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return
        }

        val permissions =
            arrayOf(
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        // The launcher runs on the main thread inside the fragment's lifecycle scope, so it is
        // dropped if the fragment is destroyed first.
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                requestMultiplePermissions.launch(permissions)
            }
        }
    }

    /**
     * Any notification dialog still showing is closed before the new one replaces it in the field;
     * the nearby-device dialog is left as it is.
     */
    private fun showNotificationPermissionDialog() {
        if (notificationPermissionAlertDialog != null && notificationPermissionAlertDialog?.isShowing == true) {
            notificationPermissionAlertDialog?.dismiss()
        }
        notificationPermissionAlertDialog =
            AlertDialog
                .Builder(
                    requireActivity(),
                    R.style.Abbott_Dialog_Alert
                ).setTitle(
                    getString(R.string.post_notification_permission_title)
                ).setMessage(getString(R.string.post_notification_permission_body))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.next_UPPERCASE)
                ) { dialog, id -> onNotificationDialogNext(dialog) }
                .create()
        notificationPermissionAlertDialog?.show()
    }

    private fun onNotificationDialogNext(dialog: DialogInterface) {
        dialog.dismiss()
        val activity = this.activity
        if (activity == null) return
        // For android pre tiramisu this is always false
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // Permission denied, redirect User to app settings
            { "Notification Permission Redirect to app settings, they have to find the right permission" }

            val activityPackageName = activity.packageName
            val intent =
                Intent().apply {
                    setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    data = Uri.fromParts("package", activityPackageName, null)
                }

            startActivityResultLauncher.launch(intent)
        } else {
            // Permission not yet requested or we're asking for the first time
            requestPostNotificationPermission()
        }
        // Set on every Next tap, whether the user went to settings, a request was made, or the
        // API-level check skipped the request.
        PermissionUtils.setNotificationRequested(true)
    }

    private fun requestPostNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that nothing is
        // requested and no result callback follows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * These values are the tutorialType keys that pick the nearby-device dialog's message.
     */
    companion object {
        const val READINGS = "Readings"
        const val ALARMS = "Alarms"
    }
}
