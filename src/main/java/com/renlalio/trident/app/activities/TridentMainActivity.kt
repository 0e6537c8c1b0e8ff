package com.renlalio.trident.app.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Typeface
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.renlalio.trident.app.NavGraphDirections
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.alarms.MissedNotificationInfo
import com.renlalio.trident.app.core.alarms.TridentMainViewModel
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.core.alarms.model.PostNotificationRule
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.database.DataRetentionSettings
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.database.managers.UserEntityManager
import com.renlalio.trident.app.debug.DebugDrawerFragment
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.frameworks.ui.activities.AbbottBaseActivity
import com.renlalio.trident.app.frameworks.utils.CredentialLogger
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.mobileService.MobileManagerService
import com.renlalio.trident.app.services.notificationReceivers.CheckAgreementsReceiver
import com.renlalio.trident.app.services.notificationService.TridentNotificationsManager
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.common.UiEvent
import com.renlalio.trident.app.ui.home.view.HomeFragmentDirections
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.oscompatibility.view.OSCompatibilityFragment
import com.renlalio.trident.app.ui.oscompatibility.view.OSCompatibilityGuideWebFragment
import com.renlalio.trident.app.ui.physical.view.NewSensorApplyFragment
import com.renlalio.trident.app.ui.stats.SelectNoteDialogFragment
import com.renlalio.trident.app.ui.tutorials.glucosereadings.view.WelcomeTutorialFragment
import com.renlalio.trident.app.ui.widgets.abbott.AbbottButtonView
import com.renlalio.trident.app.upload.LibreViewManager
import com.renlalio.trident.app.upload.libreView.DisableConnectedAppsAndSignOut
import com.renlalio.trident.app.upload.libreView.SensorTransitionFeatureEvent
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.CustomTypefaceSpan
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.navigateToDestination
import com.renlalio.trident.app.util.navigateToDirections
import com.renlalio.trident.app.util.navigateWithOptions
import com.renlalio.trident.app.util.showDialog
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.google.android.material.navigation.NavigationView
import com.torvodor.librect.receiver.MessageReceiver
import debugdrawer.DebugDrawer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import compatibility.CompatibilityStatus
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import startup.StartUpManager
import tutorials.AlarmsTutorialPrefs
import com.freestylelibre3.app.es.R

class TridentMainActivity : AbbottBaseActivity(), DrawerLayout.DrawerListener,
    NavigationView.OnNavigationItemSelectedListener, NavController.OnDestinationChangedListener,
    SelectNoteDialogFragment.Listener {

    private lateinit var auForcedbuilder: AlertDialog

    lateinit var defaultNavigator: NavController

    private var mobileManagerService: MobileManagerService? = null

    private lateinit var navigationView: NavigationView

    private var orderSensorUrl: String? = null

    private val TAG = javaClass.name

    /**
     * Fraction of the usable screen width and height given to the alarms-unavailable dialog.
     */
    private val AU_DIALOG_SCREEN_PERCENTAGE = 0.9
    private val RECEIVER_ID_TRIDENT_ACTIVITY = "RECEIVER_ID_TRIDENT_ACTIVITY"

    private val tridentMainActivityManager = TridentMainActivityManager
    private val agreementsManager = AgreementsManager

    private val drawerLayout: DrawerLayout by lazy { findViewById(R.id.drawer_layout) }
    /**
     * A no-op, never null, so reader-mode callbacks can always invoke it.
     */
    private var scanObserver: ((Tag) -> Unit) = {}
    private var selectedMenuItemId = R.id.navigation_item_home
    var previousMenuItemSelected = R.id.navigation_item_home
        private set

    internal val mobileServiceConnection = MobileServiceConnection(this)

    val tridentMainViewModel: TridentMainViewModel by viewModels { ViewModelFactoryGetter() }

    val tridentNotificationsManager: TridentNotificationsManager by lazy { NotificationsManagerGetter() }

    private val brazeAppMessagingValue = AppPreferences.isBrazeAppMessagingEnabled(this)

    private var tridentMainActivityEventJob: Job = Job()

    /**
     * Null updates are ignored.
     */
    private val missNotificationListener = Observer<MissedNotificationInfo> { info ->
        if (info != null) {
            showMissedNotification(info)
        }
    }

    private val alarmUnavailableListener = Observer<AlarmConditionFailure> {
        handleUiEvent(UiEvent.AlarmPermissionStatus(it))
    }

    val startActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }

    val permissionsResultLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        }

    private fun showAlarmsUnavailableDialog() {
        // Mark the dialog as showing before it appears. onPause clears this flag, and onResume
        // resyncs it from isShowing when the check is enabled.
        TridentMainActivityManager.setAUDNDShowing(true)
        val inflater = LayoutInflater.from(this)
        val content = inflater.inflate(R.layout.alarms_unavailable_forced_dialog, null)
        val stepTwo = content.findViewById<TextView>(R.id.step2)
        val title =
            String.format(
                getString(R.string.dnd_force_permission_android_step_two),
                getString(R.string.app_name)
            )
        stepTwo.text = title
        val btnOpenSettings = content.findViewById<AbbottButtonView>(R.id.btnOpenSettings)
        btnOpenSettings.setOnClickListener {
            // Opens the system screen for Do Not Disturb access with request code 1003. The dialog
            // stays up until a CancelAlarmsUnavailableDialog event dismisses it.
            startActivityForResult(
                Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                1003
            )
        }
        // Zero spacing lets the inflated layout fill the dialog edge to edge.
        auForcedbuilder.setView(content, 0, 0, 0, 0)
        auForcedbuilder.show()
        // The window exists once show() has returned, and the size is applied then because show()
        // would otherwise lay the dialog out with its own parameters.
        val win = auForcedbuilder.window!!
        // Re-size the alert dialog, after it has been shown based upon the screen dimension
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics = wm.currentWindowMetrics
            // Insets are taken ignoring visibility, so hidden navigation bars and cutouts are
            // still subtracted and the size stays the same whether bars are shown or not.
            val internalInsets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
            )
            val insetsWidth: Int = internalInsets.right + internalInsets.left
            val insetsHeight = internalInsets.top + internalInsets.bottom

            val bounds = windowMetrics.bounds
            val width = bounds.width() - insetsWidth
            val height = bounds.height() - insetsHeight

            // For example, 1080x2400 bounds with 0 px side insets and 200 px top plus bottom
            // insets leave 1080x2200, giving a 972x1980 dialog.
            win.setLayout(
                (width * AU_DIALOG_SCREEN_PERCENTAGE).toInt(),
                (height * AU_DIALOG_SCREEN_PERCENTAGE).toInt()
            )
        } else {
            // Fallback for devices below API 30, where currentWindowMetrics is not available.
            val size = Point()
            win.windowManager.defaultDisplay.getSize(size)
            win.setLayout(
                (size.x * AU_DIALOG_SCREEN_PERCENTAGE).toInt(),
                (size.y * AU_DIALOG_SCREEN_PERCENTAGE).toInt()
            )
        }
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Any drawer navigation forgets the last remembered screen.
        tridentMainViewModel.setLastScreen(null)
        // Remember the item checked before this selection so the "No" answer in
        // showSensorNotActiveDialog can restore it.
        previousMenuItemSelected = selectedMenuItemId
        selectedMenuItemId = menuItem.itemId
        when (menuItem.itemId) {
            R.id.navigation_item_SignIN -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateSignIn)
                agreementsManager.onSignInRequested()
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.SignIn.key)
                NavigationHelper.navigateToDestinationId(defaultNavigator, R.id.libreview_account_graph)
            }
            R.id.navigation_item_logbook -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateLogbook)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.Logbook.key)
                NavigationHelper.navigateToDestinationId(defaultNavigator, R.id.logbook_graph)
            }
            R.id.navigation_item_home -> {
                // The upload records limit is refreshed before returning to Home.
                LibreViewManager.updateUploadRecordsLimit()
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateHome)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.Home.key)
                NavigationHelper.navigateToDestinationId(defaultNavigator, R.id.homeFragment)
            }
            R.id.navigation_item_reminders -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateReminders)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.Reminders.key)
                NavigationHelper.navigateToDestinationId(defaultNavigator, R.id.reminders_graph)
            }
            R.id.navigation_item_alarms -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateAlarms)
                // Until the alarms tutorial is completed, the alarms item opens the tutorial and
                // sends no Alarms analytics event.
                if (AlarmsTutorialPrefs.isCompleted()) {
                    ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.Alarms.key)
                    NavigationHelper.navigateToDestinationId(defaultNavigator, R.id.alarms_graph)
                } else {
                    NavigationHelper.navigateToDestinationId(defaultNavigator, R.id.tutorial_first_time_alarms)
                }
            }
            R.id.navigation_item_share -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateConnectedApps)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.Share.key)
                if (LibreAccountManager.isAccountLinked()) {
                    if (AppPreferences.isFeatureUnavailable()) {
                        showDialog(this@TridentMainActivity) {
                            setMessage(getString(R.string.feature_unavail))
                            setPositiveButton(getString(R.string.ok)) { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            }
                        }
                    } else {
                        NavigationHelper.navigateToDestinationId(defaultNavigator, R.id.connected_apps_graph)
                    }
                } else {
                    // An unlinked account is sent to account creation, with "connected_apps"
                    // recorded as the origin.
                    val bundle = Bundle()
                    bundle.putString("origin", "connected_apps")
                    ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.MissingLink.LibreViewAccountRequired.key, bundle)
                    navigateToDirections(
                        defaultNavigator,
                        NavGraphDirections.actionGlobalCreateAccount("createAnAccountFragment")
                    )
                }
            }
            R.id.navigation_item_settings -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateSettings)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.Settings.key)
                NavigationHelper.navigateToDestinationId(defaultNavigator, R.id.settings_graph)
            }
            R.id.navigation_item_about -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateAbout)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.About.key)
                NavigationHelper.navigateToDestinationId(defaultNavigator, R.id.aboutFragment)
            }
            R.id.navigation_item_help -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateHelp)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.Help.key)
                NavigationHelper.navigateToDestinationId(defaultNavigator, R.id.help_graph)
            }
            R.id.navigation_item_start_new_sensor -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateStartNewSensor)
                // With a sensor already active, the new-sensor flow is only entered after
                // confirmation. The StartNewSensor analytics event is sent only on the direct
                // path.
                if (SensorEntityManager.getActiveSensor() != null) {
                    showSensorNotActiveDialog()
                } else {
                    ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.StartNewSensor.key)
                    NavigationHelper.navigateToNewSensorApply(defaultNavigator, "newSensorApplyFragment")
                }
            }
            R.id.navigation_item_order_sensor -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateOrderSensor)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Sensor.OrderSensor.key)
                // orderSensorUrl stays null until an UpdateOrderSensor event arrives. Until then
                // tapping this item only records the stage and analytics.
                orderSensorUrl?.let {
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(it)
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                        Toast.makeText(this, "Unable to handle this request , Please install a web browser", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
            R.id.navigation_item_sensor_usage -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateReportsSensorUsage)
                navigateToReport(menuItem)
            }
            R.id.navigation_item_daily_graph -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateReportsDailyGraph)
                navigateToReport(menuItem)
            }
            R.id.navigation_item_daily_patterns -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateReportsDailyPatterns)
                navigateToReport(menuItem)
            }
            R.id.navigation_item_time_in_ranges -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateReportsTimeInRanges)
                navigateToReport(menuItem)
            }
            R.id.navigation_item_gmi -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateReportsGMI)
                navigateToReport(menuItem)
            }
            R.id.navigation_item_average_glucose -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateReportsAverageGlucose)
                navigateToReport(menuItem)
            }
            R.id.navigation_item_low_glucose -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateReportsLowGlucoseEvents)
                navigateToReport(menuItem)
            }
            else -> {
                tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateUnknown)
            }
        }

        // Closes the drawer only when it is actually open.
        if (drawerLayout.isDrawerVisible(GravityCompat.START) && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }

        return true
    }

    private fun trackReportMenuItem(menuItem: MenuItem): String {
        return when (menuItem.itemId) {
            R.id.navigation_item_low_glucose ->
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsMenu.LowGlucoseEvents.key)
            R.id.navigation_item_sensor_usage ->
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsMenu.SensorUsage.key)
            R.id.navigation_item_time_in_ranges ->
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsMenu.TimeInRanges.key)
            R.id.navigation_item_average_glucose ->
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsMenu.AverageGlucose.key)
            R.id.navigation_item_daily_graph ->
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsMenu.DailyGraph.key)
            R.id.navigation_item_daily_patterns ->
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsMenu.DailyPatterns.key)
            R.id.navigation_item_gmi ->
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsMenu.GMI.key)
            else -> "didPress_hamburger_unknown"
        }.toString()
    }

    private fun navigateToReport(menuItem: MenuItem) {
        trackReportMenuItem(menuItem)
        val optionsBuilder = NavOptions.Builder()
        // Pop everything up to and including nav_graph, so the reports screen starts from a
        // cleared back stack instead of stacking on earlier screens.
        optionsBuilder.setPopUpTo(
            R.id.nav_graph, true
        )
        navigateWithOptions(
            defaultNavigator, R.id.reports,
            bundleOf("fragment_to_launch" to menuItem.title), optionsBuilder.build()
        )
    }

    private fun showSensorNotActiveDialog() {
        showDialog(this@TridentMainActivity) {
            setCancelable(false)
            setTitle(getString(R.string.error_sensor_not_active_title))
            setMessage(getString(R.string.error_sensor_not_active_msg))
            setPositiveButton(getString(R.string.yes)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                NavigationHelper.navigateToNewSensorApply(
                    defaultNavigator,
                    "newSensorApplyFragment"
                )
                // The new-sensor flow is not a drawer entry, so Home is checked instead of the
                // item that was tapped.
                this@TridentMainActivity.setCheckedMenuItem(R.id.navigation_item_home)
            }
            setNegativeButton(getString(R.string.no)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                this@TridentMainActivity.setCheckedMenuItem(this@TridentMainActivity.previousMenuItemSelected)
            }
        }
    }

    internal fun handleUiEvent(event: UiEvent) {
        when (event) {
            is UiEvent.AlarmPermissionStatus -> {
                val item = navigationView.menu.findItem(R.id.navigation_item_alarms)
                // Any result other than Success counts as alarms unavailable. The dedicated icon
                // is used only when its flag is enabled; otherwise the normal bell stays.
                if (event.getEvent() == AlarmConditionFailure.Success) {
                    //show alarms bell
                    item?.setIcon(R.drawable.ic_bell)
                } else {
                    // show alarm not available bell
                    item?.setIcon(
                        if (NotificationUtils.isAlarmsUnavailableIconEnabled()) {
                            R.drawable.ic_svg_icon_alarm_unavailable
                        } else {
                            R.drawable.ic_bell
                        }
                    )
                }
            }
            is UiEvent.UpdateOrderSensor -> {
                navigationView.menu.findItem(R.id.navigation_item_order_sensor).isVisible = !tridentMainViewModel.isMaskedMode()
                orderSensorUrl = event.getUrl()
            }
            UiEvent.HideOrderSensor -> {
                navigationView.menu.findItem(R.id.navigation_item_order_sensor).isVisible = false
            }
            is UiEvent.Refresh -> {
                navigationView.menu.findItem(R.id.navigation_item_share)
                    .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_modal_caution))
            }
            is UiEvent.ConnectedAppsNoAlert -> {
                // Show Connected Apps Menu without alerts
                val drawable = AppCompatResources.getDrawable(this, R.drawable.ic_svg_connected_apps)
                navigationView.menu.findItem(R.id.navigation_item_share).setIcon(drawable)
            }
            // Cancel and NavigateBack are opposites: the former shows the user name group, the
            // latter shows the sign-in group.
            UiEvent.Cancel -> {
                hideSignInMenu()
                showUserNameMenu()
            }
            UiEvent.Back -> {
                setCheckedMenuItem(R.id.navigation_item_home)
            }
            UiEvent.NavigateBack -> {
                hideUserNameMenu()
                showSignInMenu()
            }
            is UiEvent.MenuSelected -> {
                setCheckedMenuItem(event.getMenuId())
            }
            UiEvent.Close -> {
                toggleDrawer()
            }
            // Save unlocks the start drawer and Confirm locks it closed; the end drawer is not
            // affected.
            UiEvent.Save -> {
                unlockStartDrawer()
            }
            UiEvent.Confirm -> {
                lockStartDrawer()
            }
            UiEvent.Reset -> {
                populateDrawerUsername()
            }
            else -> {}
        }
    }

    private fun setCheckedMenuItem(menuId: Int) {
        // Read the current check before setCheckedItem changes it. 0 stands for nothing checked,
        // since resource ids are never 0; the old item is then unchecked explicitly so only menuId
        // stays checked.
        val currentMenuItemChecked = navigationView.checkedItem?.itemId ?: 0
        navigationView.setCheckedItem(menuId)
        if (currentMenuItemChecked != 0) {
            navigationView.menu.findItem(currentMenuItemChecked).isChecked = false
        }
        navigationView.menu.findItem(menuId).isChecked = true
        // The activity stage follows the checked item, so programmatic checks (Back, MenuSelected,
        // dialog buttons) keep the stage in sync with the drawer.
        tridentMainActivityManager.setTridentMainActivityStage(tridentMainActivityManager.getMainActivityStageByReportMenuItemId(menuId))
    }

    private fun showSignInMenu() {
        ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Menu.SignIn.key)
        navigationView.menu.setGroupVisible(R.id.signInGroup, true)
    }

    private fun hideSignInMenu() {
        navigationView.menu.setGroupVisible(R.id.signInGroup, false)
    }

    private fun notifyFragmentDrawerOpened() {
        if (isDebugDrawerEnabled()) {
            val debugDrawer = getDebugDrawerFragment()
            if (debugDrawer is DebugDrawer) {
                debugDrawer.onDrawerOpened()
            }
        }
    }

    private fun notifyFragmentDrawerClosed() {
        if (isDebugDrawerEnabled()) {
            val debugDrawer = getDebugDrawerFragment()
            if (debugDrawer is DebugDrawer) {
                debugDrawer.onDrawerClosed()
            }
        }
    }

    // Opens the navigation drawer, hiding the items that are not available in masked mode, or closes it when open
    private fun toggleDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            val menu = navigationView.menu
            for (index in 0 until menu.size()) {
                val item = menu.getItem(index)
                when (item.itemId) {
                    // In masked mode only the sensor usage entry remains visible inside these
                    // sections.
                    R.id.navigationUserName, R.id.reportDrawerSection -> {
                        if (item.hasSubMenu()) {
                            item.subMenu?.let { subMenu ->
                                for (subIndex in 0 until subMenu.size()) {
                                    val subItem = subMenu.getItem(subIndex)
                                    if (tridentMainViewModel.isMaskedMode()) {
                                        subItem.isVisible = subItem.itemId == R.id.navigation_item_sensor_usage
                                    }
                                }
                            }
                        }
                    }
                    // In masked mode alarms, order sensor and share are hidden from the drawer.
                    R.id.navigation_item_alarms, R.id.navigation_item_order_sensor, R.id.navigation_item_share -> {
                        if (tridentMainViewModel.isMaskedMode()) {
                            item.isVisible = false
                        }
                    }
                }
                if (item.itemId == R.id.navigation_item_order_sensor) {
                    // Refresh the order-sensor URL each time the drawer opens, so the item's
                    // visibility and target are current.
                    tridentMainViewModel.trackOrderSensorUrl()
                }
            }
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    private fun bindForegroundService() {
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.Main) {
                // BIND_AUTO_CREATE creates the service if it is not already running.
                bindService(
                    Intent(this@TridentMainActivity, MobileManagerService::class.java),
                    mobileServiceConnection,
                    Context.BIND_AUTO_CREATE
                )
            }
        }
    }

    private fun handleIntent(intent: Intent) {
        // Runs in lifecycleScope, so verification is cancelled if the activity is destroyed.
        // defaultNavigator must already be bound.
        lifecycleScope.launch {
            verifyDestinationCoroutine(intent, this@TridentMainActivity)
        }
    }

    private fun showMissedNotification(missedNotificationInfo: MissedNotificationInfo) {
        showDialog(this@TridentMainActivity) {
            setCancelable(false)
            setMessage(missedNotificationInfo.toString())
            setPositiveButton(getString(R.string.ok)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
        }
    }

    private fun lockStartDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START)
    }

    private fun unlockStartDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START)
    }

    private fun lockEndDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END)
    }

    private fun unlockEndDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END)
    }

    override fun onEditNote(editedNote: NotesEntity) {
        // The note's UTC timestamp is shown in the zone it was recorded in. Joda's forID throws
        // for an unknown zone id and uses the default zone for null.
        val dateTime = DateTime(editedNote.timestampUTC).withZone(DateTimeZone.forID(editedNote.timeZone))
        val bundle = bundleOf(
            "com.freestylelibre3.app.es.extras.DATE_TIME" to dateTime,
            "LogBookSourcePage" to "HomeFragment",
            "editLogBook" to true,
            "com.freestylelibre3.app.es.extras.NOTE" to editedNote.id
        )
        NavigationHelper.navigateWithArgs(HomeFragmentDirections.actionToEditNote(), defaultNavigator, bundle)
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val debugDrawer = getDebugDrawerFragment()
        if (debugDrawer is DebugDrawer) {
            debugDrawer.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // An open start drawer consumes the back press before any navigation happens.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
            return
        } else {
            var callBackPressed = true
            val fragmentManager =
                supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment
            val fragmentInstance = fragmentManager?.childFragmentManager?.fragments?.get(0)
            when {
                // On the welcome tutorial, back leaves the app instead of popping to an earlier
                // screen.
                fragmentInstance?.javaClass == WelcomeTutorialFragment::class.java -> {
                    callBackPressed = false
                    finish()
                }
                fragmentInstance?.javaClass == NewSensorApplyFragment::class.java -> {
                    // The new-sensor screen finishes the activity only when it is the sole back
                    // stack entry. Deeper stacks fall through to normal back handling.
                    if (fragmentManager?.childFragmentManager?.backStackEntryCount == 1) {
                        callBackPressed = false
                        finish()
                    }
                }
            }
            if (callBackPressed) {
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tridentMainViewModel.setLastScreen(null)
        // Created once and reused. setCancelable(false) means back and outside taps do not close
        // it; only dismissAlarmsUnavailableDialog does.
        auForcedbuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme2).setCancelable(false)
            .create()
        bindForegroundService()

        // The layout must be set before bindViews, which looks up the drawer, navigation view and
        // nav host. observeMenuStatus comes after bindViews because handleUiEvent writes to
        // navigationView.
        setContentView(R.layout.activity_main)
        bindViews()

        CheckAgreementsReceiver.startPeriodicTaskAlarmManager(baseContext)

        tridentMainViewModel.getPostedAlarmsHandler().activityOnCreate(intent)

        observeMenuStatus()

        // Historic readings are cleared in onCreate only when the alarm engine was reset, and in
        // onResume only when it was not. Either way, a cold start with cleanup enabled deletes
        // them once in the first onCreate/onResume pair.
        if (LibreAccountManager.isHistoricReadingsCleanupEnabled() && Bootstrapper.isAlarmEngineReset()) {
            tridentMainViewModel.deleteHistoricReadings()
        }

        CredentialLogger.debug("Initialization")
        MessageReceiver.CallbackRegistry.c(CredentialLogger, CredentialTransferLambda)
    }

    override fun onDestroy() {
        super.onDestroy()
        tridentMainViewModel.setLastScreen(null)
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // No implementation
    }

    override fun onDrawerClosed(drawerView: View) {
        if (!drawerLayout.isDrawerOpen(GravityCompat.END)) {
            if (isDebugDrawerEnabled()) {
                notifyFragmentDrawerClosed()
            }
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            if (isDebugDrawerEnabled()) {
                notifyFragmentDrawerOpened()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)

        tridentMainViewModel.getPostedAlarmsHandler().activityOnNewIntent(intent)
    }

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
    }

    override fun onStart() {
        super.onStart()
        // Read once when the activity instance is created; a change applies to the next instance.
        if (brazeAppMessagingValue) {
            TridentMainApplication.getSessionTracker()?.openSession(this)
        }
        tridentMainViewModel.getPostedAlarmsHandler().activityStart()
    }

    override fun onPause() {
        super.onPause()
        if (brazeAppMessagingValue) {
            BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(this)
            TridentMainApplication.getSessionTracker()?.closeSession(this)
        }
        TridentMainActivityManager.setAUDNDShowing(false)
        if (Bootstrapper.getEventBus().isReceiverRegistered(RECEIVER_ID_TRIDENT_ACTIVITY)) {
            Bootstrapper.getEventBus().unRegisterReceiver(RECEIVER_ID_TRIDENT_ACTIVITY)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val debugDrawer = getDebugDrawerFragment()
        if (debugDrawer is DebugDrawer) {
            debugDrawer.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        if (brazeAppMessagingValue) {
            // Registered in onResume and unregistered in onPause, so in-app messages only attach
            // while this activity is in front.
            BrazeInAppMessageManager.getInstance().registerInAppMessageManager(this)
        }
        ServiceDirectory.INSTANCE.analyticsManager.event("app_open")
        if (NotificationUtils.isAlarmsUnavailableCheckEnabled()) {
            TridentMainActivityManager.setAUDNDShowing(auForcedbuilder.isShowing)
        }
        registerListeners()

        checkOSCompatibility()

        // Until the DND channels exist, the view model runs the post-welcome setup, which also
        // creates them.
        if (!tridentNotificationsManager.dndNotificationChannelsCreated) {
            tridentMainViewModel.settleUiAtPostWelcome()
        }

        checkDndAlarmUnavailable()

        Bootstrapper.isSensorActive(TridentMainApplication.getAppContext(), MobileManagerService::class.java)
        if (LibreAccountManager.isHistoricReadingsCleanupEnabled()) {
            if (!Bootstrapper.isAlarmEngineReset()) {
                tridentMainViewModel.deleteHistoricReadings()
            }
        }
        DataRetentionSettings.setEnabled(true)
    }

    private fun observeTridentMainActivity() {
        // Cancel the previous collector before launching a new one. registerListeners runs on
        // every onResume, so without this each resume would add another collector and every event
        // would be handled more than once. The initial Job() gives the first call something
        // harmless to cancel.
        tridentMainActivityEventJob.cancel()
        tridentMainActivityEventJob = lifecycleScope.launch {
            tridentMainViewModel.getTridentMainActivityEvent().collect { event ->
                processTridentMainActivityEvent(event)
            }
        }
    }

    internal fun processTridentMainActivityEvent(event: Event<out TridentMainViewModel.TridentMainActivityEvent>) {
        // Dispatch on peekContent so the type is known without consuming the event. Each branch
        // then acts only when getContentIfNotHandled returns non-null, so a re-delivered event
        // that was already handled does nothing.
        when (event.peekContent()) {
            TridentMainViewModel.TridentMainActivityEvent.CheckPatchBootstrapEvent -> {
                event.getContentIfNotHandled()?.let {
                    checkPatchBootstrap()
                }
            }
            TridentMainViewModel.TridentMainActivityEvent.DisplayOSCompatibilityScreen -> {
                event.getContentIfNotHandled()?.let {
                    navigateToDestination(defaultNavigator, R.id.osCompatibilityFragment)
                }
            }
            TridentMainViewModel.TridentMainActivityEvent.RelaunchHelpCompatibilityScreen -> {
                event.getContentIfNotHandled()?.let {
                    defaultNavigator.popBackStack()
                    navigateToDestination(defaultNavigator, R.id.osCompatibilityFragment, null)
                }
            }
            TridentMainViewModel.TridentMainActivityEvent.CancelAlarmsUnavailableDialog -> {
                event.getContentIfNotHandled()?.let { dismissAlarmsUnavailableDialog() }
            }
            TridentMainViewModel.TridentMainActivityEvent.ShowAlarmsUnavailableDialog -> {
                event.getContentIfNotHandled()?.let { showAlarmsUnavailableDialog() }
            }
            TridentMainViewModel.TridentMainActivityEvent.SettleUiAtPostWelcome -> {
                // This runs on every delivery of the event, including already-handled ones, so the
                // drawer account menu is refreshed each time. Only settleUiAtPostWelcome2 is
                // limited to the first delivery.
                updateDrawerAccountMenu()
                event.getContentIfNotHandled()?.let { settleUiAtPostWelcome2() }
            }
            TridentMainViewModel.TridentMainActivityEvent.WelcomeStart -> {
                // Nothing to do
            }
            TridentMainViewModel.TridentMainActivityEvent.EnableNfc -> {
                event.getContentIfNotHandled()?.let { enableNfcReader() }
            }
            TridentMainViewModel.TridentMainActivityEvent.DisableNfc -> {
                event.getContentIfNotHandled()?.let { disableNfcReader() }
            }
            is TridentMainViewModel.TridentMainActivityEvent.RegisterNfcListener -> {
                event.getContentIfNotHandled()?.let {
                    setNfcScanObserver((it as TridentMainViewModel.TridentMainActivityEvent.RegisterNfcListener).onScan)
                }
            }
            TridentMainViewModel.TridentMainActivityEvent.RemoveNfcListener -> {
                event.getContentIfNotHandled()?.let { clearNfcScanObserver() }
            }
            else -> {
                Logger.error("TridentMainActivity", "processTridentMainActivityEvent else unknown event received: $event")
            }
        }
    }

    private fun setNfcScanObserver(scanObserver: ((Tag) -> Unit)) {
        this.scanObserver = scanObserver
    }

    private fun clearNfcScanObserver() {
        this.scanObserver = {}
    }

    private fun enableNfcReader() {
        val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(applicationContext)
        // Devices without NFC return a null adapter, and then nothing is enabled.
        adapter?.let { nfcAdapter ->
            nfcAdapter.enableReaderMode(
                this@TridentMainActivity, { scanObserver.invoke(it) },
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                Bundle.EMPTY
            )
        }
    }

    private fun disableNfcReader() {
        val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(applicationContext)
        adapter?.disableForegroundDispatch(this)
        // Clearing the observer makes any later tag callback a no-op.
        clearNfcScanObserver()
    }

    private fun settleUiAtPostWelcome2() {
        lifecycleScope.launch {
            tridentNotificationsManager.createNonDndNotificationChannels()

            // checkDndAlarmUnavailable waits on the check job with runBlocking. Running it on
            // Dispatchers.IO parks an IO thread instead of the main thread while the check
            // completes.
            withContext(Dispatchers.IO) {
                checkDndAlarmUnavailable()
            }

            // This uses getIntent(), which is still the launching intent because onNewIntent here
            // does not call setIntent. Newer intents are handled directly in onNewIntent.
            handleIntent(intent)

            tridentMainViewModel.trackOrderSensorUrl()
        }
    }

    private fun checkOSCompatibility() {
        val fragmentManager = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment
        val fragmentInstance = fragmentManager?.childFragmentManager?.fragments?.get(0)
        // Skip the check while a compatibility screen is already shown, so it is not opened again
        // on top of itself.
        val skipOSCompatibility =
            (fragmentInstance?.javaClass == OSCompatibilityFragment::class.java) ||
                (fragmentInstance?.javaClass == OSCompatibilityGuideWebFragment::class.java)
        if (CompatibilityStatus.isCheckEnabled()) {
            tridentMainViewModel.postResumeOSCompatibilityCheck(skipOSCompatibility)
        }
    }

    internal fun checkDndAlarmUnavailable() {
        if (tridentNotificationsManager.dndNotificationChannelsCreated) {
            val job = tridentMainViewModel.checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck)
            // Block the calling thread until the alarm-unavailable check has finished, so callers
            // see its effect when this returns. Nothing is checked until the DND notification
            // channels exist.
            runBlocking {
                job.join()
            }
        }
    }

    private fun registerListeners() {
        // Drop any registration under this id before registering again. Both event-bus handlers
        // below share RECEIVER_ID_TRIDENT_ACTIVITY, and onPause removes them, so the handlers only
        // run between onResume and onPause.
        if (Bootstrapper.getEventBus().isReceiverRegistered(RECEIVER_ID_TRIDENT_ACTIVITY)) {
            Bootstrapper.getEventBus().unRegisterReceiver(RECEIVER_ID_TRIDENT_ACTIVITY)
        }
        tridentMainViewModel.unRegisterReceiver()
        observeAlarmsUnavailable()
        observeTridentMainActivity()
        registerDisableAppsEvent()
        registerSensorTransitionEvent()
    }

    private fun registerDisableAppsEvent() {
        Bootstrapper.getEventBus().registerEvent(
            RECEIVER_ID_TRIDENT_ACTIVITY,
            DisableConnectedAppsAndSignOut::class.java,
            true
        ) { event ->
            if (event is DisableConnectedAppsAndSignOut) {
                // On a forced sign-out the analytics identity is reset and the next launch starts
                // at the landing screen.
                ServiceDirectory.INSTANCE.analyticsManager.identify("na")
                ServiceDirectory.INSTANCE.analyticsManager.property("logged_in", "FALSE")
                StartUpManager.setDestination(StartUpManager.Destination.LandingScreen)
                showDialog(this@TridentMainActivity) {
                    setCancelable(false)
                    SignOutDialog(this@TridentMainActivity)(this)
                }
            }
        }
    }

    private fun registerSensorTransitionEvent() {
        Bootstrapper.getEventBus().registerEvent(
            RECEIVER_ID_TRIDENT_ACTIVITY,
            SensorTransitionFeatureEvent::class.java, true
        ) { event ->
            if (event is SensorTransitionFeatureEvent) {
                // Status 0 restores the normal connected-apps icon and 20 shows the caution icon.
                // Other values leave the icon unchanged.
                if (event.status == 0) {
                    val drawable = AppCompatResources.getDrawable(this, R.drawable.ic_svg_connected_apps)
                    navigationView.menu.findItem(R.id.navigation_item_share).setIcon(drawable)
                } else if (event.status == 20) {
                    navigationView.menu.findItem(R.id.navigation_item_share)
                        .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_modal_caution))
                }
            }
        }
    }

    private fun hideUserNameMenu() {
        navigationView.menu.setGroupVisible(R.id.userNameGroup, false)
    }

    private fun showUserNameMenu() {
        navigationView.menu.setGroupVisible(R.id.userNameGroup, true)
    }

    private fun updateDrawerAccountMenu() {
        if (Bootstrapper.getAccountState().isSignInRequired()) {
            hideUserNameMenu()
            showSignInMenu()
        } else {
            populateDrawerUsername()
        }
    }

    private fun getDebugDrawerFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.debugDrawerFragment)
    }

    private fun setupDebugDrawer() {
        if (isDebugDrawerEnabled()) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.debugDrawerFragment, DebugDrawerFragment.getInstance().createFragment())
                .commit()
            unlockEndDrawer()
        } else {
            lockEndDrawer()
        }
    }

    private fun isDebugDrawerEnabled(): Boolean {
        return false
    }

    /**
     * The user list is read on Dispatchers.IO, and the first entity's username is shown. A missing
     * user or list leaves the title empty.
     */
    private fun populateDrawerUsername() {
        lifecycleScope.launch {
            val username = withContext(Dispatchers.IO) {
                UserEntityManager.getUserEntityList()?.firstOrNull()?.username
            }
            var usernameToShow = username
            if (isDebugDrawerEnabled()) {
                if (DebugDrawerFragment.getInstance().mockSettings().isMockUserEnabled()) {
                    usernameToShow = "Mock User"
                }
            }

            navigationView.menu.findItem(R.id.navigationUserName)?.apply {
                Log.d(TAG, "fullName::>$usernameToShow")
                title = usernameToShow.orEmpty()
                // Assigning title replaces the styled text, so the font spans are applied again.
                applyMenuItemFont(this)
            }
        }
    }

    private fun bindViews() {
        navigationView = findViewById(R.id.nav_view)
        defaultNavigator = Navigation.findNavController(this, R.id.nav_host_fragment)
        defaultNavigator.addOnDestinationChangedListener(this)
        // A transparent scrim leaves the content behind an open drawer undimmed.
        drawerLayout.setScrimColor(resources.getColor(android.R.color.transparent, null))
        drawerLayout.addDrawerListener(this)
        setupNavigationView()
        setupDebugDrawer()
    }

    private fun setupNavigationView() {
        // A null tint list keeps each menu icon's own colors instead of tinting them.
        navigationView.itemIconTintList = null
        navigationView.setNavigationItemSelectedListener(this)
        val menu = navigationView.menu
        for (index in 0 until menu.size()) {
            val item = menu.getItem(index)
            if (item.itemId == R.id.navigationUserName ||
                item.itemId == R.id.reportDrawerSection
            ) {
                applyMenuItemFont(item)
            }
        }
    }

    /**
     * Both spans cover the whole title. INCLUSIVE_INCLUSIVE keeps the size and typeface on text
     * later inserted at either end.
     */
    private fun applyMenuItemFont(menuItem: MenuItem) {
        val font: Typeface = Typeface.createFromAsset(assets, "fonts/SourceSansPro-Semibold.ttf")
        val mNewTitle = menuItem.title
        val mNewTitleSpannable = SpannableString(mNewTitle)
        var fontSize = resources.getDimensionPixelSize(R.dimen.text_size_BT3)
        fontSize = (fontSize * 1).toInt()
        mNewTitleSpannable.setSpan(
            AbsoluteSizeSpan(fontSize), 0, mNewTitleSpannable.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        mNewTitleSpannable.setSpan(
            CustomTypefaceSpan("", font), 0, mNewTitleSpannable.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        menuItem.title = mNewTitleSpannable
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.d(TAG, "OS called OnTrimMemory() with Level: $level")
    }

    private fun observeAlarmsUnavailable() {
        tridentMainViewModel.getAlarmsUnavailableLiveEvent().observe(this, alarmUnavailableListener)
    }

    private fun observeMenuStatus() {
        // Collection runs only while the activity is at least STARTED, so menu events are applied
        // to a visible drawer.
        lifecycleScope.launchWhenStarted {
            tridentMainViewModel.getMenuStateSharedFlow().collect {
                this@TridentMainActivity.handleUiEvent(it)
            }
        }
        tridentMainViewModel.trackServerStatus()
    }

    fun checkPatchBootstrap() {
        // Does nothing until the service connection has supplied a MobileManagerService.
        mobileManagerService?.checkPatchBootstrap()
    }

    fun setMobileManagerService(mobileManagerService: MobileManagerService?) {
        this.mobileManagerService = mobileManagerService
    }

    private fun dismissAlarmsUnavailableDialog() {
        // Clears both DND flags before cancelling. Cancelling a dialog that is not showing has no
        // effect.
        TridentMainActivityManager.setAlarmsUnavailableDNDFirst(false)
        TridentMainActivityManager.setAUDNDShowing(false)
        auForcedbuilder.cancel()
    }
}
