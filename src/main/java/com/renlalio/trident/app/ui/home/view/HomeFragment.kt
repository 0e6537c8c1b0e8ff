/*
 * Runs the home screen and decides, each time it resumes, which reading banner to show for the
 * current sensor or whether to send the user to new-sensor setup. onResume calls observeUi, which
 * runs the termination check first and then observePatchFromBootstrap. That method combines the
 * sensor state from AppCore, the sensor's database entity and its latest stored reading, then
 * hands either a banner reason or a live reading to the two view models. onCreate starts banner
 * and graph updates and onDestroy clears them, while pause, resume and destroy switch the view
 * model's foreground flag. The dashboard is hosted as a child fragment added once into the home
 * content container.
 */
package com.renlalio.trident.app.ui.home.view

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.viewModels
import banner.BannerReason
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.core.state.phone.PhoneState
import com.renlalio.trident.app.database.managers.AppEventManager
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.UiEvent
import com.renlalio.trident.app.ui.home.viewmodel.HomeFragmentViewModel
import com.renlalio.trident.app.ui.home.viewmodel.ScanBannerViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.PermissionUtils
import com.renlalio.trident.app.util.SensorEventUtil
import com.renlalio.trident.app.util.TimeZoneUtil
import com.renlalio.trident.app.util.popBackStackTo
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import databinding.HomeFragmentBinding
import java.time.Instant
import java.util.Calendar
import java.util.Date
import app.glucose2.SensorLifeState

/**
 * Implements the toolbar listener so that the toolbar's navigation click opens or closes the
 * drawer.
 */
class HomeFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: HomeFragmentBinding
    /**
     * Read when the fragment is constructed. It is used for the termination check and for the
     * one-time transition dialog flag.
     */
    private val prefs = Bootstrapper.getSharedPreferences()
    private val TAG = HomeFragment::class.java.name

    private val RECEIVER_ID_HOME_FRAGMENT: String = "RECEIVER_ID_HOME_FRAGMENT"
    /**
     * 20 × 60 × 1000 = 1,200,000 ms. This is the grace window after warmup ends, during which a
     * reading taken during warmup still counts as a zero reading rather than signal loss.
     */
    private val MILLISECONDS_IN_TWENTY_MINUTES = 1200000
    private var handler: Handler? = null
    /**
     * Scoped to this fragment (ownerProducer returns this), so it lives and is cleared with the
     * home fragment, not the activity. Its factory comes from Bootstrapper.
     */
    private val homeFragmentViewModel: HomeFragmentViewModel by viewModels(ownerProducer = { this }, factoryProducer = {
        Bootstrapper.getHomeFragmentViewModelFactory()
    })

    /**
     * Fragment-scoped like the one above. It is also passed to the main view model in
     * onViewCreated, so other screens reach this same banner instance.
     */
    private val scanBannerViewModel: ScanBannerViewModel by viewModels(ownerProducer = { this}, factoryProducer = {
        Bootstrapper.getScanBannerViewModelFactory()
    })

    private val sensorEventUtil: SensorEventUtil = Bootstrapper.getSensorEventUtil()

    /**
     * Picks one outcome for the home banner: permissions, BLE off, zero reading, signal loss, an
     * ESA sensor error, or the actual reading. It does nothing when there is no current serial
     * number or no stored entity for it.
     */
    private fun observePatchFromBootstrap() {
        val serialNumber = AppCore.getSensorState()?.sensor?.serialNumber
        "observePatchFromBootstrap serialNumber $serialNumber"

        val sensorEntity = serialNumber?.let { SensorEntityManager.getSensorBySerialNumber(it) }
        "observePatchFromBootstrap active sensor in db is ${sensorEntity != null}"

        if (sensorEntity != null) {
            // For a virtual sensor the reference time is its latest reading's timestamp, not the
            // clock. So with a last reading at T, calendarInstanceTime is also T, the "older than
            // 5 minutes" test compares T < T − 5 min, which is false, and the reading is shown.
            val silent = SensorEntityManager.isVirtualSensor(sensorEntity)
            "observePatchFromBootstrap isVirtualSensor $silent activationDateUTC ${sensorEntity.activationDateUTC} ${sensorEntity.activationDateUTC.time}"

            val reading = GlucoseReadingManager.getLatestReading(sensorEntity)

            val timestamp = if (silent) {
                reading?.timestampUTC ?: TimeZoneUtil.currentUtcDate()
            } else {
                TimeZoneUtil.currentUtcDate()
            }
            // Checked first and only on API levels above R. Missing permissions override BLE state
            // and any reading logic.
            if (!PermissionUtils.hasRequiredPermissions() && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                homeFragmentViewModel.setLastReadingTime(timestamp)
                scanBannerViewModel.bannerReading?.show(BannerReason.AppPermissionsRequired)
            } else if (AppCore.phoneState
                    .getPhoneServiceState(PhoneState.PhoneService.BLE) === PhoneState.PhoneServiceState.DISABLE
            ) {
                // With BLE disabled, only the last reading time is set and the BleOff banner is
                // shown; the stored reading is not examined.
                homeFragmentViewModel.setLastReadingTime(timestamp)
                scanBannerViewModel.bannerReading?.show(BannerReason.BleOff)
            } else {
                // For a physical sensor this uses the device clock via Calendar, while timestamp,
                // which is passed to setLastReadingTime, comes from TimeZoneUtil.
                val calendarInstanceTime = if (silent) timestamp else Calendar.getInstance().time

                val dateNOW = timestamp

                "observePatchFromBootstrap calendarInstanceTime ${calendarInstanceTime} ${calendarInstanceTime.time} dateNOW $dateNOW dateNOW.time ${dateNOW.time}"

                // End of warmup in epoch milliseconds, with warmupDuration taken as minutes. For
                // example, a warmup of 60 adds 60 × 60 × 1000 = 3,600,000 ms to the activation
                // time.
                val activationMillis: Long = sensorEntity.activationDateUTC.time + sensorEntity.warmupDuration * 60 * 1000

                val sensorState = AppCore.getSensorState()
                sensorState?.let {
                    "observePatchFromBootstrap SensorState.SensorError ${sensorState.sensorError.name}  SensorState.SensorLifeState ${sensorState.sensorLifeState.name} SensorState.SensorState.raw ${sensorState.state.rawValue} SensorState.SensorState.name ${sensorState.state.name} SensorState.RemainingWarmUp ${sensorState.remainingWarmup} SensorState.RemainingWear ${sensorState.remainingWear}"
                }

                // When sensorState is null here, only the last reading time is set and no banner
                // is shown.
                if (reading == null) {
                    // No reading stored for this sensor
                    homeFragmentViewModel.setLastReadingTime(timestamp)
                    // A sensor with no error and READY or ACTIVE life state should be sending
                    // data, so a missing reading is shown as signal loss; any other state gives
                    // ZeroReading.
                    if(sensorState != null) {
                        // If sensor has been activated and has no error => Signal Loss, else Zero Reading
                        if (sensorState.sensorError == SensorState.SensorError.SENSOR_NO_ERROR
                            && (sensorState.sensorLifeState == SensorLifeState.READY || sensorState.sensorLifeState == SensorLifeState.ACTIVE)) {
                            scanBannerViewModel.bannerReading.show(BannerReason.SignalLoss)
                        } else {
                            scanBannerViewModel.bannerReading.show(BannerReason.ZeroReading)
                        }
                    }
                } else {
                    // The reading must belong to this entity's serial number. Otherwise the else
                    // branch treats it as belonging to another sensor and shows ZeroReading.
                    if (reading.sensor?.serialNumber == sensorEntity.serialNumber) {
                        val lc = reading.lifeCount
                        val currentGlucose = reading.currentGlucose
                        "observePatchFromBootstrap lc $lc currentGlucose $currentGlucose glucoseReadingEntity.timestampUTC ${reading.timestampUTC}  ${reading.timestampUTC.time} activationDateUTC ${sensorEntity.activationDateUTC} ${sensorEntity.activationDateUTC.time}"

                        // There are three windows relative to activationMillis A. If the reference
                        // time is before A, the sensor is warming up. If the reading was taken
                        // before A, the outcome is SignalLoss when the reference time is past A +
                        // 1,200,000 ms and ZeroReading otherwise. The final branch covers a
                        // reading taken at or after A.
                        if (calendarInstanceTime.time < activationMillis) {
                            // Sensor is still warming up
                            homeFragmentViewModel.setLastReadingTime(timestamp)
                            scanBannerViewModel.bannerReading?.show(BannerReason.ZeroReading)

                        } else if (reading.timestampUTC.time < activationMillis) {
                            // Last reading was taken during warmup
                            if (calendarInstanceTime.time > activationMillis + MILLISECONDS_IN_TWENTY_MINUTES) {
                                // more than 20 minutes past the end of warmup => signal loss
                                homeFragmentViewModel.setLastReadingTime(timestamp)
                                scanBannerViewModel.bannerReading?.show(BannerReason.SignalLoss)
                            } else {
                                // within 20 minutes of the end of warmup => zero reading
                                homeFragmentViewModel.setLastReadingTime(timestamp)
                                scanBannerViewModel.bannerReading?.show(BannerReason.ZeroReading)
                            }
                        } else {
                            // sensor is ACTIVE and has ended its warmup time.
                            if (reading.timestampUTC.time < calendarInstanceTime.time - 5 * 60 * 1000L) {
                                // Reached when the reading is more than 300,000 ms older than the
                                // reference time. For example, a reading at 12:04 with a reference
                                // time of 12:10 is six minutes old and takes this stale path.
                                homeFragmentViewModel.setLastReadingTime(timestamp)
                                // Only an ESA check error with a nonzero esaCheck goes to the
                                // event lookup. Every other stale case falls through to SignalLoss
                                // below.
                                if (sensorState != null && sensorState.sensorError == SensorState.SensorError.SENSOR_ESA_CHECK) {
                                    if (sensorState.esaCheck != 0) {
                                        "observePatchFromBootstrap > 5 min. calendarInstanceTime $calendarInstanceTime time ${calendarInstanceTime.time}"
                                        // The lookup window starts five minutes before the
                                        // reference time, matching the staleness threshold above.
                                        val startSignalLoss = Date.from(Instant.ofEpochMilli(calendarInstanceTime.time - 5 * 60 * 1000))
                                        "observePatchFromBootstrap > 5 min. startSignalLoss $startSignalLoss time ${startSignalLoss.time}"
                                        // The active sensor is read again from the database.
                                        // Events are matched on their eventParams against this
                                        // serial number.
                                        val activeSensorSerialNumber = SensorEntityManager.getActiveSensor()?.serialNumber
                                        // Fetches the stored app events with this error code that
                                        // were recorded since startSignalLoss.
                                        val events =
                                            AppEventManager.getEventsByErrorCodeSince(380, startSignalLoss)
                                        val entities = events
                                        "observePatchFromBootstrap > 5 min. (esaCheck != 0). entities.size ${entities.size}"
                                        var find: Boolean = false
                                        // Look for an ESA check event of the active sensor since signal loss started
                                        for ((index, entity) in entities.withIndex()) {
                                            // Events that belong to other sensors are skipped. The
                                            // first event for the active sensor that is strictly
                                            // later than startSignalLoss shows the ESA error and
                                            // ends the loop.
                                            if (entity.eventParams == activeSensorSerialNumber) {
                                                if (entity.timestampUTC.time > startSignalLoss.time) {
                                                    "observePatchFromBootstrap > 5 min. j = ${index} SENSOR_ESA_CHECK (esaCheck != 0)"
                                                    scanBannerViewModel.bannerReading?.showSensorError(SensorState.SensorError.SENSOR_ESA_CHECK)
                                                    find = true
                                                    break
                                                }
                                            } else {
                                                "observePatchFromBootstrap > 5 min. j = ${index} (entity.eventData != activeSensorSerialNumber) entity.eventData ${entity.eventData} activeSensorSerialNumber $activeSensorSerialNumber"
                                            }
                                        }

                                        // If no event for the active sensor is found in the
                                        // window, the banner falls back to signal loss.
                                        if (!find) {
                                            scanBannerViewModel.bannerReading?.show(BannerReason.SignalLoss)
                                        }
                                        // This return is needed so that the SignalLoss call after
                                        // this block does not override the ESA error banner that
                                        // was just shown.
                                        return
                                    }
                                }
                                scanBannerViewModel.bannerReading?.show(BannerReason.SignalLoss)
                            } else {
                                val lc = reading.lifeCount
                                val mgdl = reading.currentGlucose
                                val utc = reading.timestampUTC
                                "observePatchFromBootstrap warmup finished. Show reading.glucoseReadingEntity lc $lc mgdl $mgdl utc $utc ${reading.timestampUTC.time}"
                                // Even with a fresh reading, an active ESA check with a nonzero
                                // esaCheck replaces the glucose value with the sensor error
                                // banner.
                                if (sensorState != null && sensorState.sensorError == SensorState.SensorError.SENSOR_ESA_CHECK && sensorState.esaCheck != 0) {
                                    homeFragmentViewModel.setLastReadingTime(timestamp)
                                    scanBannerViewModel.bannerReading?.showSensorError(SensorState.SensorError.SENSOR_ESA_CHECK)
                                }
                                else {
                                    // This is the only path that shows an actual value. The
                                    // reading goes to both the home view model and the banner.
                                    homeFragmentViewModel.setReading(reading)
                                    scanBannerViewModel.updateReading(reading)
                                }
                            }
                        }
                    } else {
                        // Latest reading belongs to another sensor
                        homeFragmentViewModel.setLastReadingTime(timestamp)
                        scanBannerViewModel.bannerReading?.show(BannerReason.ZeroReading)
                    }
                }
            }
        }
    }

    /**
     * Navigates straight to new-sensor setup when the stored preferences say the sensor was
     * terminated or no sensor is active now. Otherwise it waits for the main view model's
     * termination signal.
     */
    private fun observeSensorTerminatedEvents() {
        val sensorHasBeenTerminated = sensorEventUtil.hasSensorBeenTerminated(prefs)

        "processOrObserveSensorTerminatedEvents sensorHasBeenTerminated $sensorHasBeenTerminated, !Bootstrapper.isSensorActive() ${!Bootstrapper.isSensorActiveNow()}"

        if (!sensorHasBeenTerminated && Bootstrapper.isSensorActiveNow()) {
            // observeUi runs on every onResume, so existing observers are removed first; without
            // this, each resume would add another observer and navigation could fire more than
            // once.
            tridentMainViewModel.getSensorTerminatedLiveData().removeObservers(viewLifecycleOwner)
            tridentMainViewModel.getSensorTerminatedLiveData().observe(viewLifecycleOwner) {
                // Only true content triggers navigation, and only if the home view model allows a
                // move to the new-sensor screen.
                if (it.peekContent() == true) {
                    if (homeFragmentViewModel.canNavigateToNewSensor()) {
                        navigateToNewSensorApply()
                    }
                }
            }
        } else {
            navigateToNewSensorApply()
        }
    }

    /**
     * When tryNavigate returns true, the back stack is popped back to the new-sensor destination,
     * keeping that destination because inclusive is false. Otherwise it falls back to the sensor
     * activation route, passing the destination name.
     */
    private fun navigateToNewSensorApply() {
        if (NavigationHelper.tryNavigate(
                navController, R.id.newSensorApplyFragment)) {
            popBackStackTo(navController, R.id.newSensorApplyFragment, false)
        } else {
            NavigationHelper.navigateToSensorActivation(navController, "newSensorApplyFragment")
        }
    }

    private fun observeUi() {
        // Drops any receiver still registered under this id. Nothing in this method registers it
        // again.
        if (EventBus.getInstance().isReceiverRegistered(RECEIVER_ID_HOME_FRAGMENT))
            EventBus.getInstance().unRegisterReceiver(RECEIVER_ID_HOME_FRAGMENT)

        // The termination check runs before the banner evaluation, and both run on every resume.
        observeSensorTerminatedEvents()
        observePatchFromBootstrap()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        homeFragmentViewModel.setAppForegroundState(true)

        // The back callback is tied to this fragment's lifecycle and finishes the activity, so
        // pressing back from home leaves the app instead of popping the stack.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            activity?.finish()
        }
        handler = Handler(Looper.getMainLooper())
        // Notifies the alarm handler when home is created. Ongoing alarms are processed separately
        // on every resume.
        tridentMainViewModel.getPostedAlarmsHandler().activityStart()
        // New readings reach the banner and graph while home exists; onDestroy detaches them.
        homeFragmentViewModel.startBannerAndGraphUpdateState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Stores the binding in the lateinit field; reading binding before this point throws
        // UninitializedPropertyAccessException.
        HomeFragmentBinding.inflate(inflater, container, false).apply {
            binding = this
            return root
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.apply {
            toolbar.toolbarLayout.showLogoWithMenu(
                this@HomeFragment,
                R.drawable.ic_toolbar_logo,
                R.drawable.ic_menu
            )
            toolbar.toolbarLayout.setAccessibilityContentDescription(0)

            // After view recreation the child fragment manager may already hold the dashboard, and
            // this check prevents adding a second one.
            if (childFragmentManager.findFragmentById(R.id.homeContent) == null) {
                childFragmentManager.beginTransaction().add(
                    R.id.homeContent,
                    DashboardFragment.newInstance()
                ).commit()
            }

            // Marks home as the selected drawer item whenever the view is created.
            tridentMainViewModel.checkDrawerMenuItem(
                UiEvent.MenuSelected(R.id.navigation_item_home)
            )
            // A note added from home takes the latest reading only while this banner shows one.
            tridentMainViewModel.setCurrentScanBannerViewModel(scanBannerViewModel)
        }
    }

    override fun onResume() {
        super.onResume()

        homeFragmentViewModel.setAppForegroundState(true)

        // Ongoing glucose alarms are handled before observeUi recomputes the banner.
        tridentMainViewModel.getPostedAlarmsHandler().processOnGoingGlucoseAlarms()
        observeUi()

        // Shows a one-time message to logged-in users. The flag is written synchronously with
        // commit() while the dialog is built, so the message is not shown again even if the user
        // never taps OK.
        if (Bootstrapper.getLibreAccountManager().isLoggedIn() && !prefs.getBoolean(
                "SENSOR_TRANSITION_SHOWN_STATE",
                false
            )) {
            showDialog(requireContext()) {
                setMessage(getString(R.string.sensorTransitionModal))
                setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                prefs.edit().putBoolean("SENSOR_TRANSITION_SHOWN_STATE", true).commit()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Unregistered on pause as well as on destroy, so no receiver with this id stays
        // registered while home is in the background.
        EventBus.getInstance().unRegisterReceiver(RECEIVER_ID_HOME_FRAGMENT)
        homeFragmentViewModel.setAppForegroundState(false)
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getInstance().unRegisterReceiver(RECEIVER_ID_HOME_FRAGMENT)
        homeFragmentViewModel.setAppForegroundState(false)
        // Undoes the banner and graph updates started in onCreate, so new readings stop reaching
        // this fragment's views.
        homeFragmentViewModel.clear()
    }

    override fun onNavigationClick() {
        // Toolbar navigation clicks are forwarded to the main view model, which toggles the
        // drawer.
        tridentMainViewModel.shouldToggleDrawer()
    }

    companion object {

        const val HOME_FRAGMENT = "HOME_FRAGMENT"
    }
}
