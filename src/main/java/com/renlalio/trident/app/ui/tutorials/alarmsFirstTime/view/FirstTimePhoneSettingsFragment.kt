/*
 * Shows the alarms tutorial's phone-settings step and walks the user through granting notification
 * and nearby-device (Bluetooth) permissions. A view model shared across the tutorial navigation
 * graph decides each step and emits PhoneSettingsState events. The observer here turns each event
 * into a dialog, a settings screen or navigation onward. Each dialog's Next button either shows
 * the system permission prompt or opens the app's details settings. Every result path (contract
 * callbacks, settings return, onActivityResult) calls back into the view model so it can re-check
 * and emit the next state.
 */
package com.renlalio.trident.app.ui.tutorials.alarmsFirstTime.view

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

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.navGraphViewModels

import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.tutorials.alarmsFirstTime.viewModel.FirstTimeAlarmsTutorialViewModel
import com.renlalio.trident.app.ui.tutorials.alarmsFirstTime.viewModel.FirstTimeAlarmsTutorialViewModel.PhoneSettingsState
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.PermissionUtils
import com.renlalio.trident.app.util.bindOnClick
import com.renlalio.trident.app.util.navigateTo

import com.airbnb.lottie.LottieDrawable

import com.freestylelibre3.app.es.R

import databinding.FragmentAlarmsTutorialBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FirstTimePhoneSettingsFragment :
    AbbottBaseFragment(),
    AppToolbar.ToolbarListener {

    /**
     * Assigned in onCreateView and read from onViewCreated onward, so it must not be touched
     * before the view is inflated.
     */
    private lateinit var binding: FragmentAlarmsTutorialBinding

    /**
     * Kept in fields so dismissPermissionDialogs can close a showing dialog when a new one opens,
     * when the flow completes, or when the view is destroyed.
     */
    private var notificationPermissionAlertDialog: AlertDialog? = null
    private var nearbyDevicePermissionAlertDialog: AlertDialog? = null

    /**
     * navGraphViewModels gives every fragment in the tutorial_first_time_alarms graph the same
     * instance, so settings state outlives this one screen.
     */
    private val firstTimeAlarmsTutorialViewModel: FirstTimeAlarmsTutorialViewModel by navGraphViewModels(
        R.id.tutorial_first_time_alarms
    )

    private val TAG = FirstTimePhoneSettingsFragment::class.java.simpleName

    /**
     * Set when the matching permission key appears in a multi-permission result, whatever its
     * grant value, and reset once all three have been seen.
     */
    private var bluetoothAdvertise = false
    private var bluetoothConnect = false
    private var bluetoothscan = false

    /**
     * Registered as a property initializer so registration happens before the fragment starts,
     * which the Activity Result API requires.
     */
    private val requestPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted -> onPermissionResult(isGranted) }

    /**
     * The grant flag is not used; the view model re-checks the phone's actual settings instead.
     */
    private fun onPermissionResult(isGranted: Boolean) {
        getViewModel().checkPhoneSettings()
    }

    /**
     * Used for the app details settings screen; the returned result is ignored and only triggers a
     * re-check.
     */
    private val startActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onSettingsResult()
        }

    private fun onSettingsResult() {
        getViewModel().checkPhoneSettings()
    }

    /**
     * Example: a result of ADVERTISE=true, CONNECT=true, SCAN=false sets all three flags, records
     * the scan denial on the SCAN entry, then marks Bluetooth granted and re-checks. If any of the
     * three keys is absent, the re-check never fires from this callback.
     */
    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            permissions.entries.forEach {
                when (it.key) {
                    Manifest.permission.BLUETOOTH_CONNECT -> {
                        bluetoothConnect = true
                    }

                    Manifest.permission.BLUETOOTH_ADVERTISE -> {
                        bluetoothAdvertise = true
                    }

                    Manifest.permission.BLUETOOTH_SCAN -> {
                        if (!it.value) {
                            PermissionUtils.setBluetoothScanDenied(true)
                        }
                        bluetoothscan = true
                    }
                }

                // Checked inside the loop so it fires on the entry that completes the set; the
                // reset lets a later request start from scratch.
                if (bluetoothAdvertise && bluetoothConnect && bluetoothscan) {
                    PermissionUtils.setBluetoothGranted(true)
                    getViewModel().checkPhoneSettings()
                    bluetoothAdvertise = false
                    bluetoothConnect = false
                    bluetoothscan = false
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()

        // Called after initializeUi has attached the observer, so any event the view model emits
        // in response reaches this screen.
        getViewModel().onPermissionDenied()
    }

    private fun initializeUi() {
        binding.toolbar
            .toolbarLayout
            .setup(
                this,
                R.string.alarms_tutorial_receive_alarms,
                R.drawable.ic_arrow_back
            )
        populateTexts()
        setupNextButton()

        // Tied to viewLifecycleOwner so the observer is removed when the view is destroyed and is
        // not stacked again when the view is recreated.
        getViewModel().phoneSettingsTutorialLiveEvent.observe(
            viewLifecycleOwner,
            firstTimePhoneSettingsTutorialObserver
        )
    }

    private val firstTimePhoneSettingsTutorialObserver =
        Observer<Event<PhoneSettingsState>> { event ->
            val state = event.getContentIfNotHandled()
            // A null or unmatched state falls through to else and does nothing.
            when (state) {
                is PhoneSettingsState.RequestPhoneSettings -> {
                    launchSettingsForResult(state.requestCode)
                }

                is PhoneSettingsState.ShowDoNotDisturbSettings -> {
                    showNotificationDialog()
                }

                is PhoneSettingsState.ShowAlarmSettings -> {
                    showNearbyDevicesDialog()
                }

                // Completed is matched by equality, while the other states are matched by type
                // because they carry data.
                PhoneSettingsState.Completed -> {
                    dismissPermissionDialogs()
                    navController.navigateTo(R.id.action_FirstTimePhoneSettingsFragment_To_FirstTimeDoNotDisturbFragment)
                }

                else -> null
            }
        }

    private fun dismissPermissionDialogs() {
        // The safe call yields null for a missing dialog, and null is not equal to true, so only a
        // live, showing dialog is dismissed.
        if (notificationPermissionAlertDialog != null && notificationPermissionAlertDialog?.isShowing == true) {
            notificationPermissionAlertDialog?.dismiss()
        }
        if (nearbyDevicePermissionAlertDialog != null && nearbyDevicePermissionAlertDialog?.isShowing == true) {
            nearbyDevicePermissionAlertDialog?.dismiss()
        }
    }

    private fun setupNextButton() {
        binding.btnNext.apply {
            bindOnClick {
                // Ignores clicks that arrive after the fragment is detached, when the shared view
                // model can no longer be reached safely.
                if (isAdded) {
                    getViewModel().checkPhoneSettings()
                }
            }
        }
    }

    private fun populateTexts() {
        binding.txtGlucoseAlarmHeader.text = getString(R.string.alarms_tutorial_check_settings)

        binding.txtGlucoseAlarmTitle.text =
            getString(R.string.alarms_tutorial_check_settings_msg1)

        // The message is split at its first blank line: "A\n\nB" gives title "A" and subtitle "B",
        // and the +2 skips both newline characters. Without a blank line the whole text stays in
        // the title and the subtitle keeps its layout text.
        val message = getString(R.string.alarms_tutorial_check_settings_msg1)
        if (message.indexOf("\n\n") != -1) {
            binding.txtGlucoseAlarmTitle.text =
                message.substring(0, message.indexOf("\n\n"))

            binding.txtGlucoseAlarmSubTitle.text =
                message.substring(message.indexOf("\n\n") + 2)
        } else {
            binding.txtGlucoseAlarmTitle.text = message
        }

        // Makes link spans in the title text clickable.
        binding.txtGlucoseAlarmTitle.movementMethod = LinkMovementMethod.getInstance()

        // bind animations
        binding.lottieAnimationView.setAnimation(R.raw.fls2_t4)
        binding.lottieAnimationView.repeatCount = LottieDrawable.INFINITE
    }

    private fun showNearbyDevicesDialog() {
        // Closes any showing dialog before the field is overwritten, so no dialog is left open
        // without a reference to it.
        dismissPermissionDialogs()
        nearbyDevicePermissionAlertDialog = AlertDialog
            .Builder(requireActivity(), R.style.Abbott_Dialog_Alert)
            .setTitle(getString(R.string.allow_nearby_device_title))
            .setMessage(getString(R.string.allow_nearby_device_alarms_body))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.next_UPPERCASE)) { dialogInterface, _ ->
                onNearbyDialogNext(dialogInterface)
            }
            .create()

        nearbyDevicePermissionAlertDialog?.apply {
            show()
        }
    }

    private fun onNearbyDialogNext(dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
        activity?.let {
            // When no rationale is due and Bluetooth was never requested, this is a first request
            // and the system prompt is shown. Otherwise the system may not show the prompt again,
            // so the user is sent to the app's settings page instead.
            if (!it.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) &&
                !PermissionUtils.wasBluetoothRequested()
            ) {
                requestNearbyDevicePermissions()
            } else {
                RedirectToSettingsMessage
                PermissionUtils.setBluetoothGranted(true)
                val packageName = it.packageName
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", packageName, null)
                }
                // Returning from settings runs onSettingsResult, which asks the view model to
                // re-check.
                startActivityResultLauncher.launch(intent)
            }
        }
    }

    private object RedirectToSettingsMessage : () -> String {
        override fun invoke() = "Redirect to app settings, they have to find the right permission"
    }

    private object NotificationRedirectMessage : () -> String {
        override fun invoke() = "Notification Permission Redirect to app settings, they have to find the right permission"
    }

    private fun requestNearbyDevicePermissions() {
        // These three runtime permissions exist only above API 30. On older versions nothing is
        // requested and no callback follows from this path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            val permissions = arrayOf(
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
            lifecycleScope.launch {
                withContext(Dispatchers.Default) {
                    requestMultiplePermissions.launch(permissions)
                }
            }
        }
    }

    private fun showNotificationDialog() {
        if (notificationPermissionAlertDialog != null && notificationPermissionAlertDialog?.isShowing == true) {
            notificationPermissionAlertDialog?.dismiss()
        }
        notificationPermissionAlertDialog = AlertDialog
            .Builder(requireActivity(), R.style.Abbott_Dialog_Alert)
            .setTitle(getString(R.string.post_notification_permission_title))
            .setMessage(getString(R.string.post_notification_permission_body))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.next_UPPERCASE)) { dialogInterface, _ ->
                onNotificationDialogNext(dialogInterface)
            }
            .create()
        notificationPermissionAlertDialog?.apply {
            show()
        }
    }

    private fun onNotificationDialogNext(dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
        activity?.let {
            // A due rationale means the permission was denied before, so the user is sent to app
            // settings; otherwise the system prompt is shown. Both branches record that
            // notifications were requested.
            if (it.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                NotificationRedirectMessage
                val packageName = it.packageName
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivityResultLauncher.launch(intent)
            } else {
                requestNotificationPermissionSystem()
            }
            PermissionUtils.setNotificationRequested(true)
        }
    }

    private fun requestNotificationPermissionSystem() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on earlier versions no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            lifecycleScope.launch {
                withContext(Dispatchers.Default) {
                    requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * Uses the request-code API; the result comes back in onActivityResult, which passes the same
     * code to the view model.
     */
    private fun launchSettingsForResult(requestCode: Int) {
        @Suppress("DEPRECATION")
        startActivityForResult(PermissionUtils.getAppSettingsIntent(), requestCode)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the raw result so the view model can match it against the request code it
        // chose.
        getViewModel().onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results from requestPermissions-style calls arrive here; the contract launchers
        // above deliver theirs to their own callbacks.
        getViewModel().onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAlarmsTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Dialogs are dismissed before their references are dropped, so no window outlives the
        // view that showed it.
        dismissPermissionDialogs()
        notificationPermissionAlertDialog = null
        nearbyDevicePermissionAlertDialog = null
        super.onDestroyView()
    }

    override fun onNavigationClick() {
        // Handles the toolbar's back arrow by falling back to the base fragment's back handling.
        super.onBackPressed()
    }

    private fun getViewModel(): FirstTimeAlarmsTutorialViewModel {
        return firstTimeAlarmsTutorialViewModel
    }
}
