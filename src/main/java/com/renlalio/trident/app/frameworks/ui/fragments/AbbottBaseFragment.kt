/*
 * A base fragment that shared screen behavior is built on: a blocking prompt to turn on automatic
 * date and time, navigation drawer locking, toolbar icon updates when alarm availability changes,
 * and a few small view helpers. onCreate builds the prompt dialog and registers a launcher for the
 * system date settings. onResume re-checks the time setting, sets the drawer lock from the toolbar
 * icon and picks a data refresh interval. onViewCreated subscribes to the alarms-unavailable
 * event, whose handler waits for account setup before changing the toolbar icon and calling the
 * subclass hook. The dialog and launcher are lateinit, so onCreate must run before onResume or
 * onDestroy reach them.
 */
package com.renlalio.trident.app.frameworks.ui.fragments

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.renlalio.trident.app.core.alarms.TridentMainViewModel
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.database.DataRetentionSettings
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.notificationService.TridentNotificationsManager
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.NonWrappingNumberPicker
import com.renlalio.trident.app.util.AppPreferences
import com.freestylelibre3.app.es.R

import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class AbbottBaseFragment : Fragment {

    /**
     * Assigned in onCreate and read in onDestroy and checkDeviceTimeSetAutomatic, which would
     * throw if onCreate had not run first.
     */
    private lateinit var automaticDateTimeDialog: AlertDialog
    /**
     * Assigned in onCreate after the dialog is built but before the dialog can be shown, so the
     * positive button always finds it set.
     */
    private lateinit var startActivityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Lazy so findNavController is called only on first use, once the fragment sits in a
     * navigation host.
     */
    protected val navController: NavController by lazy { findNavController() }
    protected val serviceDirectory: ServiceDirectory by lazy { Bootstrapper.getServiceDirectory() }
    /**
     * Scoped to the host activity, so fragments of the same activity share one instance, created
     * through the Bootstrapper factory.
     */
    val tridentMainViewModel: TridentMainViewModel by activityViewModels {
        Bootstrapper.getTridentMainViewModelFactory()
    }

    protected val tridentNotificationsManager: TridentNotificationsManager by lazy {
        Bootstrapper.getTridentNotificationsManager()
    }

    companion object {
        const val CALENDAR_PICKER = "calendar_picker"
        const val TIME_PICKER = "time_picker"
    }

    /**
     * Override this function if handleAlarmsUnavailableStateChange needs to be executed in
     * your fragment on state change to alarms unavailable.
     */
    protected open fun handleAlarmsUnavailableStateChange(alarmConditionFailure: AlarmConditionFailure) {}

    /**
     * Controls whether the navigation drawer lock state is set from the current toolbar icon.
     * Override this to return false where the lock state should not be handled by the
     * default behavior.
     */
    protected open fun allowDefaultNavigationDrawerLockBehavior(): Boolean = true

    /**
     * Force override the toolbar icon for this fragment when the alarm availability changes.
     * Overriding this to return true allows the toolbar icon to be replaced.
     */
    protected open fun allowOverrideToolbarIcon(): Boolean = false

    /**
     * This is used in conjunction with the return of allowOverrideToolbarIcon. This is the icon
     * it will be set to.
     *
     * @returns resource id of the icon you want to set the toolbar as.
     */
    protected open fun getOverrideToolbarIcon(): Int = R.drawable.ic_menu

    constructor(): super()

    constructor(@LayoutRes layoutId: Int): super(layoutId)

    /**
     * On API levels above P (28) the picker gets an explicit text size from a dimension resource;
     * on P and below it is scaled to 90% in both axes instead.
     */
    fun numberPickerTextSize(numberPicker: NonWrappingNumberPicker) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            numberPicker.setTextSize(resources.getDimension(R.dimen.text_size_L14))
        } else {
            numberPicker.setScaleX(0.9f)
            numberPicker.setScaleY(0.9f)
        }
    }

    /**
     * Applies fixed WebView settings: high render priority, no cache use, automatic image loading,
     * no initial focus, geolocation off and no saved form data.
     */
    fun webFontSize(settings: WebSettings) {
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        settings.setLoadsImagesAutomatically(true)
        settings.setNeedInitialFocus(false)
        settings.setGeolocationEnabled(false)
        settings.setSaveFormData(false)
    }

    /**
     * Delegates to the host activity's back handling; any exception, such as requireActivity
     * throwing when the fragment is detached, is logged and not rethrown.
     */
    fun onBackPressed() {
        try {
            requireActivity().onBackPressed()
        } catch (e: Exception) {
            Logger.error(){"AbbottBaseFragment Error onBackPressed "+ e.message}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // automatic time setting
        automaticDateTimeDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.error_networktime_disabled) // Title
            .setMessage(R.string.enableNetworkTime) // message
            .setIcon(R.drawable.ic_warning_default_red)
            .setCancelable(false)
            .setNegativeButton(R.string.no) { dialogInterface, _ ->
                dialogInterface.cancel()
                // Declining closes the whole host activity, because the dialog cannot be dismissed
                // any other way.
                requireActivity().finish()
            } // cancel
            .setPositiveButton(R.string.yes) { dialogInterface, _ ->
                dialogInterface.cancel()

                // gets network time settings
                try {
                    // The launcher's result callback is empty, so the returning user is re-checked
                    // by the next onResume rather than by a result handler.
                    var networkTimeIntent = Intent(Settings.ACTION_DATE_SETTINGS)
                    startActivityResultLauncher.launch(networkTimeIntent)
                } catch (e: Exception) {
                    Logger.error(){"checkDeviceTimeSetAutomatic setPositiveButton Error : " + e.message}
                }

            } // ok
            .create()

        // registerForActivityResult must be called before the fragment is started; doing it in
        // onCreate meets that rule.
        startActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Guarded so a dialog that was never shown is not dismissed.
        if (automaticDateTimeDialog.isShowing) {
            automaticDateTimeDialog.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the date settings screen re-evaluates the time
        // setting and can close the dialog.
        checkDeviceTimeSetAutomatic()
        processNavigationDrawerLockStatus()
        // Refresh interval is 5000 ms while a sensor is active now and 10000 ms otherwise.
        if (Bootstrapper.isSensorActiveNow()) {
            DataRetentionSettings.setRefreshInterval(5000L)
        } else {
            DataRetentionSettings.setRefreshInterval(10000L)
        }

    }

    /**
     * Observes changes of the alarms availability for the lifetime of the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed and
        // attaches it again for each new view.
        tridentMainViewModel.getAlarmsUnavailableLiveEvent().observe(viewLifecycleOwner, alarmUnavailableListener)
    }

    /**
     * Hides the soft keyboard from the currently focused view, if any.
     */
    protected fun hideKeyboard() {

        // currentFocus is null when no view has focus, and then nothing is hidden.
        var view = activity?.currentFocus
        view?.let { v ->
            val imm = getActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private val alarmUnavailableListener: Observer<AlarmConditionFailure> = Observer { failure ->
        lifecycleScope.launch {
            // The setup check runs on the IO dispatcher, and the rest of the block resumes on the
            // main thread through lifecycleScope.
            val userCompleteStartup = withContext(Dispatchers.IO) {
                LibreAccountManager.isSetupComplete()
            }

            if (!userCompleteStartup) {
                // Until setup is complete, neither the toolbar nor the subclass hook is touched.
                return@launch
            }

            val toolbar = view?.findViewById<AppToolbar>(R.id.toolbar)
            // With allowOverrideToolbarIcon true, Success sets getOverrideToolbarIcon (ic_menu by
            // default) and any other failure sets the error icon; with false the icon stays as is
            // and only the hook runs.
            if (failure == AlarmConditionFailure.Success) {
                if (allowOverrideToolbarIcon()) {
                    toolbar?.setImageIcon(getOverrideToolbarIcon())
                }
            } else if (allowOverrideToolbarIcon()) {
                toolbar?.setImageIcon(R.drawable.ic_error_black_24dp)
            }
            handleAlarmsUnavailableStateChange(failure)
        }
    }


    /**
     * Checks the current toolbar state for it's icon and sets it nav pane lock state
     * to the appropriate state based on that.
     */
    fun processNavigationDrawerLockStatus() {
        if (allowDefaultNavigationDrawerLockBehavior()) {
            applyNavigationDrawerDefaultLockBehavior()
        }
    }

    /**
     * Sets nav drawer locked state depending on the toolbar icon.
     */
    private fun applyNavigationDrawerDefaultLockBehavior() {
        val toolbar = view?.findViewById<AppToolbar>(R.id.toolbar)

        val toolbarIcon = toolbar?.getCurrentNavigationIconResId()
        // Close and back-arrow icons lock the drawer, any other icon except ic_menu also locks it,
        // and only ic_menu unlocks it. A screen without a toolbar view gives a null icon, so its
        // drawer is locked.
        if (toolbarIcon != null && (toolbarIcon == R.drawable.ic_close ||
                    toolbarIcon == R.drawable.ic_arrow_start_black ||
                    toolbarIcon == R.drawable.ic_arrow_back)
        ) {
            tridentMainViewModel.lockNavigationView()
        } else if (toolbarIcon == null || toolbarIcon != R.drawable.ic_menu) {
            tridentMainViewModel.lockNavigationView()
        } else {
            tridentMainViewModel.unlockNavigationView()
        }
    }

    private fun isTimeCheckEnabledInDebug(): Boolean {
        // Reads a debug preference; when it is unset the read gives null and the check defaults to
        // enabled.
        return ServiceDirectory.INSTANCE.storageService.preferences.read(
            "PREFKEY_DEBUG_DRAWER_TIME_CHECK",
            Boolean::class.javaObjectType,
            null
        ) ?: true
    }

    private fun checkDeviceTimeSetAutomatic() {
        val context = requireContext()
        val timeAutomatic = AppPreferences.isAutomaticTimeEnabled(context)
        val debugEnabled = isTimeCheckEnabledInDebug()

        // While the dialog is up it is only dismissed once automatic time is on; otherwise it
        // stays and nothing else is checked.
        if (automaticDateTimeDialog.isShowing) {
            if (timeAutomatic) {
                automaticDateTimeDialog.dismiss()
            }
            return
        }

        // Reached only while the dialog is hidden; it is shown when the check is enabled and
        // automatic time is off.
        if (debugEnabled && !timeAutomatic) {
            if (!automaticDateTimeDialog.isShowing) {
                automaticDateTimeDialog.show()
            }
        } else {
            automaticDateTimeDialog.dismiss()
        }
    }
}
