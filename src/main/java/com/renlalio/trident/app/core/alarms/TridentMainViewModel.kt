/*
 * Acts as the main screen's ViewModel, watching system broadcasts (ringer mode, volume, Bluetooth,
 * Do Not Disturb access, notification blocking, battery optimization, exact-alarm permission) and
 * event-bus glucose events; each relevant change reruns an alarm-availability check that can post
 * an alarms-unavailable notification. It also fetches OS compatibility status from a server, saves
 * it, switches event-bus subscriptions on or off by that status, and tells the activity what to
 * show. Activity commands travel through a StateFlow of TridentMainActivityEvent, and drawer-menu
 * commands through a SharedFlow of UiEvent. Receivers are registered in init and removed in
 * onCleared, guarded by per-receiver flags. Many paths block the caller with runBlocking until a
 * GlobalScope job finishes.
 */
package com.renlalio.trident.app.core.alarms

import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.util.PatternsCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.core.alarms.model.PostNotificationRule
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.database.DataRetentionSettings
import com.renlalio.trident.app.database.DatabaseListener
import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmNotifyEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMNoMeasurementEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorEndingEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmupCompleteEvent
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.eventbus.Event
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3ESACheckEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3RealtimeReadingEvent
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.services.notificationEvents.NMAlarmsUnavailableEvent
import com.renlalio.trident.app.services.notificationEvents.NMCategoryType
import com.renlalio.trident.app.services.notificationReceivers.CheckAgreementsReceiver
import com.renlalio.trident.app.services.notificationService.TridentNotificationsManager
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.Event2
import com.renlalio.trident.app.ui.common.UiEvent
import com.renlalio.trident.app.ui.home.viewmodel.ScanBannerViewModel
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.form.CompatibilityRepository
import com.renlalio.trident.app.upload.LibreViewManager
import com.renlalio.trident.app.upload.libreView.DNDDisableEvent
import com.renlalio.trident.app.upload.libreView.SensorTransitionFeatureEvent
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.PermissionUtils
import com.freestylelibre3.app.es.R
import compatibility.CompatibilityStatus
import app.glucose2.ErrorCategory
import events.AppErrorEvent
import helpdata.CurrentScreenTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import settings.DisplaySettings

/**
 * Takes the database listener, app configuration, account manager and notification helpers from
 * its creator; the other collaborators come from Bootstrapper and ServiceDirectory when the
 * instance is built.
 */
class TridentMainViewModel(
    application: Application,
    val dbListener: DatabaseListener,
    private val appConfig: AppConfig,
    val libreAccountManager: LibreAccountManager,
    val notificationUtils: NotificationUtils
) : AndroidViewModel(application) {

    /**
     * Holds the event-bus receiver id and a notification id counter shared by every instance.
     * postAuNotification reads and increments the counter while holding the Companion lock, so two
     * concurrent posts get different ids: the first gets 1000, the next 1001.
     */
    companion object {
        private const val RECEIVER_ID_TRIDENT_MAIN_VIEWMODEL = "ReceiverIdTridentMainViewModel"

        // Shared across instances so every posted notification gets a new id
        private var alarmUnavailableEventId = 1000
    }

    internal val TAG: String = TridentMainViewModel::class.java.name

    private val RECEIVER_ID_MAIN_VIEWMODEL = "RECEIVER_ID_MAIN_VIEWMODEL"

    // --------------------------------------------------------------------------------
    // Private members
    // --------------------------------------------------------------------------------

    private val tridentMainActivityManager = Bootstrapper.getTridentMainActivityManager()
    /**
     * Shared screen tracker; the compatibility flow reads it to see whether the OS compatibility
     * screen is current and resets it to Idle after acting on a result.
     */
    private val helpDataManager = CurrentScreenTracker

    private val serviceDirectory = ServiceDirectory.getINSTANCE()

    /**
     * Built on first use, which is the first call to getOSCompatibilityStatusFromServer.
     */
    private val getConfigHandler: CompatibilityRepository by lazy {
        CompatibilityRepository(serviceDirectory)
    }

    private val tridentNotificationsManager = Bootstrapper.getTridentNotificationsManager()

    private val sharedPrefs = Bootstrapper.getSharedPreferences()

    /**
     * Created once per ViewModel with the sensor entity manager and handed out unchanged by
     * getPostedAlarmsHandler.
     */
    private val postedAlarmsHandler = PostedAlarmsHandler(Bootstrapper.getSensorEntityManager())

    private val appCore = Bootstrapper.getAppCore()

    /**
     * Set and cleared by the UI through setCurrentScanBannerViewModel; null until set.
     */
    private var currentScanBannerViewModel: ScanBannerViewModel? = null

    // --------------------------------------------------------------------------------
    // Internal members
    // --------------------------------------------------------------------------------

    private val _menuStateSharedFlow = MutableSharedFlow<UiEvent>(extraBufferCapacity = 64)

    // --------------------------------------------------------------------------------
    // Public members
    // --------------------------------------------------------------------------------

    var _sensorTerminatedLiveData: MutableLiveData<Event2<Boolean>> = MutableLiveData()

    /**
     * Starts at WelcomeStart, so a new collector always receives a value at once. Being a
     * StateFlow, it keeps only the latest value: if several events are assigned before a slow
     * collector resumes, it sees only the last one.
     */
    private val _tridentMainActivityEvent =
        MutableStateFlow<Event2<TridentMainActivityEvent>>(Event2(TridentMainActivityEvent.WelcomeStart))
    /**
     * Exposed as a read-only Flow so only this class can assign events.
     */
    fun getTridentMainActivityEvent(): Flow<Event2<TridentMainActivityEvent>> = _tridentMainActivityEvent

    private val eventBus = Bootstrapper.getEventBus()
    /**
     * Each flag turns true only after its receiver is registered; onCleared unregisters only
     * receivers whose flag is set. The notification-channel flag stays false below API 28, where
     * that receiver is never registered.
     */
    private var didRegisterSystemAudioChange = false
    private var didRegisterAudioVolumeChange = false
    private var didRegisterBluetoothAdapterChange = false
    private var didRegisterNotificationChannelChange = false
    private var didRegisterBatteryOptimizationChange = false

    /**
     * Reports the current failed alarm conditions and holds the most recent glucose reading event,
     * which the event-bus listener updates before each check.
     */
    val alarmPermissionHandler = AlarmPermissionHandler(notificationUtils, AppConfig)
    private val alarmManager = AlarmManager.getInstance()


    /**
     * A plain action string rather than a framework constant; also returned by
     * getVolumeChangeIntentAction so callers can match the same action.
     */
    private val volumeChangeIntentAction = "android.media.VOLUME_CHANGED_ACTION"

    /**
     * True while notificationUtils reports audio muted. Set once when the volume receiver is
     * registered and again on every volume broadcast.
     */
    internal val audioChangeFlow = MutableStateFlow(false)

    // --------------------------------------------------------------------------------
    // Intent receivers
    // --------------------------------------------------------------------------------

    private val systemAudioChangeReceiver = object : BroadcastReceiver() {
        // A ringer-mode change reruns the alarm check; runBlocking holds the receiver's thread
        // until the check job, including any post, completes.
        override fun onReceive(p0: Context?, p1: Intent?) {
            runBlocking { checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck).join() }
        }
    }

    private val audioVolumeChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            // Only refreshes the mute flag; it does not run the alarm check.
            this@TridentMainViewModel.audioChangeFlow.value = notificationUtils.isAudioMuted()
        }
    }

    private val bluetoothAdapterChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action;
            // Ignores any other action and a null intent. A missing state extra yields ERROR,
            // which matches no branch, and the transitional TURNING states are ignored too, so
            // only fully on or fully off triggers a check.
            if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                val state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                );
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        runBlocking { checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck).join() }
                    }

                    BluetoothAdapter.STATE_ON -> {
                        runBlocking { checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck).join() }
                    }
                }
            }
        }
    }

    //     Fires when the DND access permission changes
    private val dndPermissionAccessChangeReceiver = object : BroadcastReceiver() {
        // Runs when the app's Do Not Disturb policy access is granted or revoked; rechecks alarms
        // so a newly missing or restored permission changes what is posted.
        override fun onReceive(context: Context, intent: Intent) {
            runBlocking { checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck).join() }
        }
    }

    private val exactAlarmsPermissionAccessChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only refreshes the reminder alarm permission; no alarm-unavailable check runs here.
            Bootstrapper.updateReminderAlarmPermission(serviceDirectory.getApplication())
        }
    }

    private val notificationChannelChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Covers the interruption filter and channel, group or whole-app blocking actions
            // registered in registerNotificationChannelChange.
            runBlocking { checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck).join() }
        }
    }

    private val batteryOptimizationChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The periodic task is rescheduled only when the app is exempted from battery
            // optimization. The alarm check runs either way.
            if (PermissionUtils.isIgnoringBatteryOptimizations) {
                // The alarm check on the next line runs whether or not this reschedule happens.
                CheckAgreementsReceiver.startPeriodicTaskAlarmManager(context)
            }
            runBlocking { checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck).join() }
        }
    }

    // --------------------------------------------------------------------------------
    // Alarm Unavailable Notification
    // --------------------------------------------------------------------------------

    val _alarmsUnavailableLiveEvent = MutableLiveData<AlarmConditionFailure>()
    /**
     * Read-only view of the first failed condition from the latest check that decided to post.
     */
    fun getAlarmsUnavailableLiveEvent(): LiveData<AlarmConditionFailure> {
        return _alarmsUnavailableLiveEvent
    }

    /**
     * Runs in GlobalScope on Dispatchers.Default and returns the Job; callers that need the
     * outcome applied join it. With PostIfChangeFromLastCheck, a failure list equal to
     * lastAuFailedList is not posted: last [A] and now [A] posts nothing, now [A, B] posts A. Any
     * other rule posts whenever the list is non-empty. An empty list never posts but still becomes
     * the new last list.
     */
    fun checkAlarmUnavailable(postNotificationRule: PostNotificationRule) = GlobalScope.launch(Dispatchers.Default) {
        withContext(Dispatchers.Default) {
            // Must run before the comparison: when DND has just been turned off it clears
            // lastAuFailedList, so any failure found next counts as a change and is posted again.
            val auDndInfo = checkAlarmUnavailableDND()
            val failedList = alarmPermissionHandler.getFailedAlarmConditions()
            // Reading and replacing lastAuFailedList happen in one synchronized block, so two
            // overlapping checks with the same list cannot both see the old value and both post.
            val shouldPost = synchronized(this@TridentMainViewModel) {
                val changed = failedList.isNotEmpty() &&
                    (postNotificationRule != PostNotificationRule.PostIfChangeFromLastCheck || failedList != lastAuFailedList)
                lastAuFailedList = failedList
                changed
            }
            if (shouldPost) {
                // Only the first failure reaches LiveData observers. postValue is needed because
                // this runs off the main thread, and a second post arriving before the main thread
                // runs can replace the first.
                _alarmsUnavailableLiveEvent.postValue(failedList.first())
                handleNewAuConditions(auDndInfo)
            }
        }
    }

    /**
     * Failure list from the previous check. It starts empty, so the first non-empty check always
     * posts; it is also cleared in init and when DND is found switched off.
     */
    internal var lastAuFailedList: List<AlarmConditionFailure> = listOf()

    /**
     * Created on first access and then kept for the ViewModel's lifetime.
     */
    internal val missedNotificationHandler: MissedNotificationHandler by lazy { MissedNotificationHandler() }

    // --------------------------------------------------------------------------------
    // Init block
    // --------------------------------------------------------------------------------
    init {
        // Every registration happens in the constructor, so the did-register flags are already set
        // by the time onCleared can run.
        registerSystemSoundChangeReceiver()
        registerBluetoothAdapterChangeReceiver()
        registerAlarmEventListener()
        registerDndAccessPermissionChange()
        registerExactAlarmsPermissionChange()
        registerVolumeChangeReceiver()
        registerNotificationChannelChange()
        registerBatteryOptimizationChange()
        // A sensor error or the end of the session reaches the screens that observe it at once.
        viewModelScope.launch { collectSensorTerminated(this@TridentMainViewModel) }
        // Blocks construction until lastAuFailedList is reset on a background dispatcher, so the
        // first check after creation compares against an empty list.
        runBlocking {
            GlobalScope.launch(Dispatchers.Default) {
                withContext(Dispatchers.Default) {
                    lastAuFailedList = listOf()
                }
            }.join()
        }

    }

    // --------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------

    private fun requireApplication(): TridentMainApplication {
        // Throws ClassCastException if the application is not a TridentMainApplication; every
        // receiver registration goes through this cast.
        return getApplication<Application>() as TridentMainApplication
    }

    private fun registerSystemSoundChangeReceiver() {
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, while system
        // broadcasts such as ringer-mode changes are still delivered.
        ContextCompat.registerReceiver(
            requireApplication(), systemAudioChangeReceiver,
            IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        didRegisterSystemAudioChange = true
    }

    private fun registerVolumeChangeReceiver() {
        ContextCompat.registerReceiver(
            requireApplication(),
            audioVolumeChangeReceiver,
            IntentFilter(volumeChangeIntentAction),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        didRegisterAudioVolumeChange = true
        // Seeds audioChangeFlow with the current mute state so collectors get a real value before
        // any volume broadcast arrives.
        runBlocking {
            GlobalScope.launch(Dispatchers.Default) {
                withContext(Dispatchers.Default) {
                    this@TridentMainViewModel.audioChangeFlow.value = notificationUtils.isAudioMuted()
                }
            }.join()
        }
    }

    /**
     * Registered for ACTION_STATE_CHANGED only; the receiver checks the same action again before
     * reading the state extra.
     */
    private fun registerBluetoothAdapterChangeReceiver() {
        ContextCompat.registerReceiver(
            requireApplication(),
            bluetoothAdapterChangeReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        didRegisterBluetoothAdapterChange = true
    }

    /**
     * Registered on every API level with no flag, which is why onCleared unregisters it
     * unconditionally.
     */
    private fun registerDndAccessPermissionChange() {
        ContextCompat.registerReceiver(
            requireApplication(),
            dndPermissionAccessChangeReceiver,
            IntentFilter(NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun registerExactAlarmsPermissionChange() {
        // API 31 and above only; onCleared uses the same test before unregistering, and the two
        // must stay in step or unregistering will fail.
        if (Build.VERSION.SDK_INT > 30) {
            ContextCompat.registerReceiver(
                requireApplication(),
                exactAlarmsPermissionAccessChangeReceiver,
                IntentFilter(android.app.AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    private fun registerNotificationChannelChange() {
        // These notification-blocking actions are registered from API 28; on older versions none
        // of them is watched and the flag stays false.
        if (Build.VERSION.SDK_INT >= 28) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
            intentFilter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED)
            intentFilter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_GROUP_BLOCK_STATE_CHANGED)
            intentFilter.addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED)
            ContextCompat.registerReceiver(
                requireApplication(),
                notificationChannelChangeReceiver,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            didRegisterNotificationChannelChange = true
        }
    }

    /**
     * Uses the action as a literal string; a change in the exemption status can reschedule the
     * periodic task and always reruns the alarm check.
     */
    private fun registerBatteryOptimizationChange() {
        ContextCompat.registerReceiver(
            requireApplication(),
            batteryOptimizationChangeReceiver,
            IntentFilter("android.os.action.POWER_SAVE_WHITELIST_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        didRegisterBatteryOptimizationChange = true
    }

    /**
     * Unregisters the system receivers before super.onCleared; receivers registered on the
     * application context would otherwise outlive this ViewModel. The event-bus listener is not
     * removed here.
     */
    override fun onCleared() {
        val app = requireApplication()
        if (didRegisterSystemAudioChange) app.unregisterReceiver(systemAudioChangeReceiver)
        if (didRegisterAudioVolumeChange) app.unregisterReceiver(audioVolumeChangeReceiver)
        if (didRegisterBluetoothAdapterChange) app.unregisterReceiver(bluetoothAdapterChangeReceiver)
        if (didRegisterNotificationChannelChange) app.unregisterReceiver(notificationChannelChangeReceiver)
        if (didRegisterBatteryOptimizationChange) app.unregisterReceiver(batteryOptimizationChangeReceiver)
        app.unregisterReceiver(dndPermissionAccessChangeReceiver)
        if (Build.VERSION.SDK_INT > 30) app.unregisterReceiver(exactAlarmsPermissionAccessChangeReceiver)
        super.onCleared()
    }

    /**
     * Subscribes to every Event on the bus under RECEIVER_ID_TRIDENT_MAIN_VIEWMODEL, and only the
     * three reading-related types below act; all others are ignored.
     */
    private fun registerAlarmEventListener() {
        eventBus.registerEvent(
            RECEIVER_ID_TRIDENT_MAIN_VIEWMODEL,
            Event::class.java,
            false
        ) { event ->
            when (event) {
                is AMNoMeasurementEvent -> {
                    // The reading is stored before the check so getFailedAlarmConditions sees the
                    // newest event; each of the three branches keeps this order.
                    alarmPermissionHandler.lastGlucoseReadingEvent = event
                    runBlocking { checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck).join() }
                }

                is MSLibre3RealtimeReadingEvent -> {
                    alarmPermissionHandler.lastGlucoseReadingEvent = event
                    runBlocking { checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck).join() }
                }

                is MSLibre3ESACheckEvent -> {
                    alarmPermissionHandler.lastGlucoseReadingEvent = event
                    runBlocking { checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck).join() }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------------------

    fun getAlarmManager() = alarmManager

    fun isOSCompatibilityRequestShouldNotBeFetched(): Boolean {
        return tridentMainActivityManager.isOSCompatibilityRequestShouldNotBeFetched()
    }

    /**
     * Reports true once any compatibility status has been saved, whatever its value.
     */
    fun isCompatibilityStatusSet(): Boolean {
        return CompatibilityStatus.getSavedStatus() != null
    }

    fun isPostSetup(): Boolean {
        return libreAccountManager.isSetupComplete()
    }

    fun setLastScreen(screenClass: Class<*>?) {
        TridentMainActivityManager.setLastScreenValue(screenClass)
    }

    fun isMaskedMode(): Boolean {
        return DisplaySettings.isMaskedMode()
    }

    fun isAutoDismissAlarm(): Boolean {
        return DisplaySettings.isAutoDismissAlarm()
    }

    /**
     * Returns the instance held at the time of the call; observers must fetch it again after
     * refreshSensorTerminatedLiveData.
     */
    fun getSensorTerminatedLiveData(): LiveData<Event2<Boolean>> = _sensorTerminatedLiveData

    /**
     * Replaces the LiveData object instead of clearing its value; observers still attached to the
     * old object receive nothing further from it.
     */
    fun refreshSensorTerminatedLiveData() {
        _sensorTerminatedLiveData = MutableLiveData()
    }

    /**
     * These setters each assign a fresh Event2 so the activity gets a new command even when the
     * same type is sent twice in a row.
     */
    fun settleUiAtPostWelcome() {
        _tridentMainActivityEvent.value = Event2(TridentMainActivityEvent.SettleUiAtPostWelcome)
    }

    fun checkPatchBootstrapEvent() {
        _tridentMainActivityEvent.value = Event2(TridentMainActivityEvent.CheckPatchBootstrapEvent)
    }

    fun compatibilityStatusCheckStarted() {
        _tridentMainActivityEvent.value =
            Event2(TridentMainActivityEvent.CompatibilityStatusCheckStarted)
    }

    fun getMenuStateSharedFlow(): Flow<UiEvent> = _menuStateSharedFlow

    /**
     * Collects the compatibility result in GlobalScope, so the request keeps running after the
     * ViewModel is cleared. An error result or a thrown exception emits CompatibilityStatusError.
     * On success there are three cases: nothing saved yet; the compatibility fragment visible; or
     * a saved status with the fragment hidden, where the result is saved and the screen shown only
     * on a change or an incompatible status.
     */
    fun getOSCompatibilityStatusFromServer(
        calledFromTridentMainActivityOnResume: Boolean,
        isCompatibilityFragmentVisible: Boolean,
        deviceCountry: String,
        deviceAppVersion: String,
        model: String,
        manufacturer: String
    ) {
        // flowOn moves only the repository's upstream work to Dispatchers.Default; onEach and
        // catch run on GlobalScope's default dispatcher.
        getConfigHandler.getCompatibility(deviceCountry, deviceAppVersion, model, manufacturer)
            .flowOn(Dispatchers.Default)
            .onEach { result ->
                if (result is CompatibilityRepository.CompatibilityResult.CompatibilityError) {
                    _tridentMainActivityEvent.value = Event2(
                        TridentMainActivityEvent.CompatibilityStatusError(
                            result.errorMessage
                        )
                    )
                } else if (result is CompatibilityRepository.CompatibilityResult.CompatibilitySuccess) {
                    // A successful response clears the update-needed mark, which
                    // postResumeOSCompatibilityCheck reads to decide whether to ask the server
                    // again.
                    TridentMainActivityManager.setOSCompatibilityStatusUpdateNeeded(false)
                    // Read before anything is saved, so every comparison below uses the previous
                    // status and action code, not the one just received.
                    val CompatibilityStatusValue = CompatibilityStatus.getSavedStatus()
                    val appActionCode = CompatibilityStatus.getSavedActionCode()
                    if (CompatibilityStatusValue == null) {
                        // No status stored yet
                        updateCompatibilityStatus(result)
                        // First result: the compatibility screen is requested only after setup is
                        // complete and only when it is not already visible.
                        if (isPostSetup() && !isCompatibilityFragmentVisible) {
                            tridentMainActivityManager.setStartOSCompatibilityFragmentFromTridentMainActivity(
                                true
                            )
                            _tridentMainActivityEvent.value =
                                Event2(TridentMainActivityEvent.DisplayOSCompatibilityScreen)
                        }
                    } else if (isCompatibilityFragmentVisible) {
                        // Fragment visible and the tracker on the OS compatibility screen: an
                        // analytics view event is logged with fixed origin and status values, then
                        // the status is saved in one of two ways.
                        if (helpDataManager.getCurrentScreen() == CurrentScreenTracker.ScreenType.OSCompatibility) {
                            val bundle = Bundle()
                            bundle.putString("origin", "help")
                            bundle.putString(
                                "status",
                                "untested"
                            )

                            ServiceDirectory.getINSTANCE().getAnalyticsManager().event(
                                AnalyticsKeys.AlarmUpdates.ViewCompatibility.key,
                                bundle
                            )

                            if (calledFromTridentMainActivityOnResume) {
                                // A resume call relaunches the help compatibility screen when the
                                // status changed or is INCOMPATIBLE, for example saved COMPATIBLE
                                // and received INCOMPATIBLE; otherwise the visible screen is just
                                // updated in place.
                                if (CompatibilityStatusValue != result.compatibilityStatus || result.compatibilityStatus == CompatibilityStatus.INCOMPATIBLE) {
                                    CompatibilityStatus.saveStatus(
                                        result.compatibilityStatus,
                                        result.actionCode
                                    )
                                    updateSubscriptions(result.compatibilityStatus)
                                    tridentMainActivityManager.setStartOSCompatibilityFragmentFromTridentMainActivity(
                                        true
                                    )
                                    // Reset to Idle before relaunching, so the next result is not
                                    // treated as arriving while the OS compatibility screen is
                                    // current.
                                    helpDataManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                                    _tridentMainActivityEvent.value =
                                        Event2(TridentMainActivityEvent.RelaunchHelpCompatibilityScreen)

                                } else {
                                    updateCompatibilityStatus(result)
                                }
                            } else {
                                updateCompatibilityStatus(result)
                            }
                        } else {
                            // Fragment visible but the tracker shows another screen: the screen is
                            // updated, and when the status saved before this response was
                            // INCOMPATIBLE the alarm check is run and waited for.
                            updateCompatibilityStatus(result)
                            if (CompatibilityStatusValue == CompatibilityStatus.INCOMPATIBLE) {
                                val job = checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck)
                                runBlocking { job.join() }
                            }
                        }
                    } else {
                        // Fragment hidden: the new status is saved and the subscriptions are
                        // updated before deciding whether to show the screen.
                        CompatibilityStatus.saveStatus(result.compatibilityStatus, result.actionCode)
                        updateSubscriptions(result.compatibilityStatus)
                        helpDataManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)

                        // Unchanged, not INCOMPATIBLE and same action code: the screen appears
                        // only for a user with an account who has not yet seen it (flag null or
                        // false) and is logged in or accountless. Any difference in status or
                        // action code, or INCOMPATIBLE, shows it unconditionally.
                        if ((CompatibilityStatusValue == result.compatibilityStatus) && (result.compatibilityStatus != CompatibilityStatus.INCOMPATIBLE) && (appActionCode == result.actionCode)) {
                            if (Bootstrapper.getAgreementsManager().hasUserAccount() &&
                                ((Bootstrapper.getAgreementsManager().getCompatibilityScreenShown() == null) || (Bootstrapper.getAgreementsManager().getCompatibilityScreenShown() == false)) &&
                                (libreAccountManager.isLoggedIn() || libreAccountManager.isAccountlessUser())
                            ) {
                                tridentMainActivityManager.setStartOSCompatibilityFragmentFromTridentMainActivity(
                                    true
                                )
                                _tridentMainActivityEvent.value =
                                    Event2(TridentMainActivityEvent.DisplayOSCompatibilityScreen)
                            }
                        } else {
                            tridentMainActivityManager.setStartOSCompatibilityFragmentFromTridentMainActivity(
                                true
                            )
                            _tridentMainActivityEvent.value =
                                Event2(TridentMainActivityEvent.DisplayOSCompatibilityScreen)
                        }
                    }
                }
            }
            .catch { e ->
                val errorMessage = AppPreferences.getErrorMessage(e) ?: "CompatibilityStatusFromServer Unknown Error"
                // A null message from getErrorMessage falls back to a fixed text, so
                // CompatibilityStatusError always carries a string.
                Logger.error("TridentMainViewModel", "getOSCompatibilityStatusFromServer Error $errorMessage")
                _tridentMainActivityEvent.value =
                    Event2(TridentMainActivityEvent.CompatibilityStatusError(errorMessage))
            }
            .launchIn(GlobalScope)
    }

    /**
     * Saves the result, updates subscriptions, then sends UpdateCompatibilityScreen; the
     * subscription change happens before the activity is told about the new status.
     */
    private fun updateCompatibilityStatus(result: CompatibilityRepository.CompatibilityResult.CompatibilitySuccess) {
        CompatibilityStatus.saveStatus(
            result.compatibilityStatus,
            result.actionCode
        )
        updateSubscriptions(result.compatibilityStatus)
        // With an account, the flag means logged in; without one, it means setup is complete. It
        // is passed as the event's third argument.
        var isUserLoggedIn = false
        if (Bootstrapper.getAgreementsManager().hasUserAccount()) {
            isUserLoggedIn = libreAccountManager.isLoggedIn()
        } else {
            isUserLoggedIn = isPostSetup();
        }

        _tridentMainActivityEvent.value =
            Event2(
                TridentMainActivityEvent.UpdateCompatibilityScreen(
                    result.compatibilityStatus,
                    result.actionCode,
                    isUserLoggedIn
                )
            )
    }

    fun updateDrawerUsername() {
        emitMenuStateEvent(UiEvent.Reset)
    }

    fun trackServerStatus() {
        // -1 means no status stored: a request is started on the main dispatcher and this call
        // returns at once. A stored value is applied straight away through
        // sensorTransitionServerStatus.
        val serverStatus = sharedPrefs.getInt("SERVER_STATUS_KEY", -1)
        if (serverStatus == -1) {
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.Main) {
                    LibreViewManager.requestServerStatus()
                }
            }

        } else {
            sensorTransitionServerStatus(serverStatus)
        }
    }

    fun trackOrderSensorUrl() {
        val currentOrderSensorUrl =
            appConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.OrderSensorsUrl.toString()) as? String
        // A missing or non-string configuration value emits Retry, as does a value that fails the
        // web URL pattern.
        if (currentOrderSensorUrl == null) {
            emitMenuStateEvent(UiEvent.Retry)
        } else {
            if (PatternsCompat.WEB_URL.matcher(currentOrderSensorUrl).matches()) {
                // Add "https://" when the url has no "http://" or "https://" prefix
                val prefix = "https://"
                val removePrefix = "http://"
                var alteredUrl = currentOrderSensorUrl

                if (!(alteredUrl.startsWith(prefix) || alteredUrl.startsWith(removePrefix))) {
                    alteredUrl = "$prefix$alteredUrl"
                }

                emitMenuStateEvent(UiEvent.UpdateOrderSensor(alteredUrl))
            } else {
                emitMenuStateEvent(UiEvent.Retry)
            }
        }
    }

    fun unRegisterReceiver() {
        eventBus.unRegisterReceiver(RECEIVER_ID_MAIN_VIEWMODEL)    }


    /**
     * Records the account-type analytics property as FALSE, then emits NavigateBack on the menu
     * flow.
     */
    fun isAccountless() {
        ServiceDirectory.getINSTANCE().getAnalyticsManager().property(
            Properties.AccountType.TRUE_ACCOUNT.getKey(),
            "FALSE"
        )                
        emitMenuStateEvent(UiEvent.NavigateBack)
    }

    /**
     * Status 0 clears the stored status-20 mark, sends SensorTransitionFeatureEvent(0) and emits
     * Dismiss. Status 20 is handled below. Any other value sends no event and emits nothing.
     */
    internal fun sensorTransitionServerStatus(serverStatus: Int) {
        when (serverStatus) {
            0 -> {
                AppPreferences.clearServerStatusTwenty()
                Bootstrapper.getEventBus().sendEvent(SensorTransitionFeatureEvent(0))

                emitMenuStateEvent(UiEvent.Dismiss)
            }

            20 -> {
                // The error event goes out only while STATUS_TWENTY_PREF reads 0, so a repeat of
                // status 20 after the mark is stored skips it but still sends the feature event
                // and emits Refresh.
                if (sharedPrefs.getLong("STATUS_TWENTY_PREF", 0L) == 0L) {
                    val notification = AppErrorEvent(
                        "1446",
                        1446,
                        ErrorCategory.NewYuUploadFailure.getCode(),
                        true
                    )
                    eventBus.sendEvent(notification)
                }

                AppPreferences.markServerStatusTwenty()
                Bootstrapper.getEventBus().sendEvent(SensorTransitionFeatureEvent(20))
                emitMenuStateEvent(UiEvent.Refresh)
            }

            else -> {
                "Server status was received: $serverStatus.toString()"
            }
        }
    }


    fun getAudioChangeFlow() = audioChangeFlow

    /**
     * INCOMPATIBLE detaches the database listener, app core, notification bus events and alarm
     * manager from their events. Any other status re-attaches each of the first three only when it
     * is not already registered, so repeated compatible results do not register twice.
     */
    private fun updateSubscriptions(compatibilityStatus: CompatibilityStatus) {
        if (compatibilityStatus == CompatibilityStatus.INCOMPATIBLE) {
            dbListener.unregisterEventListeners()
            appCore.unsubscribeFromEventBus()
            Bootstrapper.getTridentNotificationsManager().unregisterNotificationBusEvents()
            alarmManager.unSubscribeEvents()
        } else {
            if (!dbListener.isReceiverRegistered2()) {
                dbListener.registerEventListeners()
                dbListener.collectSensorStreams()
            }
            if (!eventBus.isReceiverRegistered("RECEIVER_ID_APP_CORE")) {
                appCore.subscribeToEventBus()
            }

            if (!eventBus.isReceiverRegistered("NMAlarmsUnavailableEventID")) {
                Bootstrapper.getTridentNotificationsManager().registerNotificationBusEvents()
            }
            // Unlike the three above, these run on every compatible result with no registration
            // check.
            alarmManager.subscribeEvents()
            alarmManager.resume()
        }
    }

    fun checkDrawerMenuItem(checkDrawerMenuItem: UiEvent.MenuSelected) {
        emitMenuStateEvent(checkDrawerMenuItem)
    }

    fun isCompatibilityCheckEnabled(): Boolean {
        return CompatibilityStatus.isCheckEnabled()
    }

    /**
     * The shared flow has no replay. emit buffers the event for current collectors, and with none
     * the event is dropped. runBlocking keeps events in call order because the caller waits for each one.
     */
    private fun emitMenuStateEvent(menuState: UiEvent) {
        runBlocking {
            GlobalScope.launch(Dispatchers.Default) {
                withContext(Dispatchers.Default) {
                    _menuStateSharedFlow.emit(menuState)
                }
            }.join()
        }
    }

    fun startOSCompatibilityFragmentFromTridentMainActivity(startSetting: Boolean) {
        tridentMainActivityManager.setStartOSCompatibilityFragmentFromTridentMainActivity(
            startSetting
        )
    }

    /**
     * Emits NavigateBack through isAccountless, then Back; both emits block, so collectors see
     * them in that order.
     */
    fun wasLoggedOut() {
        isAccountless()

        emitMenuStateEvent(UiEvent.Back);
    }

    /**
     * The property is written before the Cancel event is emitted.
     */
    fun wasLoggedIn() {
        // Send user auth status, true account == true on login
        ServiceDirectory.getINSTANCE().getAnalyticsManager().property(
            Properties.AccountType.TRUE_ACCOUNT.getKey(),
            "TRUE"
        )

        emitMenuStateEvent(UiEvent.Cancel)
    }

    /**
     * Nothing happens unless purging is enabled; System.gc only asks the runtime for a collection
     * before the deletion runs.
     */
    fun deleteHistoricReadings() {
        if (DataRetentionSettings.isPurgeEnabled())
        {
            System.gc()
            deleteHistoricDBData()
        }
    }

    private fun deleteHistoricDBData() {
        // The caller waits until the retention policy has been applied on Dispatchers.Default.
        runBlocking {
            GlobalScope.launch(Dispatchers.Default) {
                withContext(Dispatchers.Default) {
                    DataRetentionSettings.applyRetentionPolicy()
                }
            }.join()
        }
    }

    /**
     * Does nothing when the check is disabled. After setup, a resume call marks the check as
     * started unless the fragment was already opened from the main activity; a non-resume call
     * resets the screen tracker. The server is then asked when the fragment was not opened from
     * the main activity, an update is pending, or the user has an account. Before setup, only
     * users with an account trigger a request.
     */
    fun postResumeOSCompatibilityCheck(calledFromTridentMainActivityOnResume: Boolean) {
        if (isCompatibilityCheckEnabled()) {
            if (isPostSetup()) {
                if (calledFromTridentMainActivityOnResume) {
                    // If the fragment was already opened from the main activity,
                    // CompatibilityStatusCheckStarted is not sent again.
                    if (!osCompatibilityFragmentStartedFromTridentMainActivity())
                        compatibilityStatusCheckStarted()
                } else clearOSCompatibilityFragmentStartedFromHelpMenu()
                if ((!osCompatibilityFragmentStartedFromTridentMainActivity())
                    || TridentMainActivityManager.isOSCompatibilityStatusUpdateNeeded()
                    || (Bootstrapper.getAgreementsManager().hasUserAccount())
                ) {
                    getOSCompatibilityStatusFromServer(
                        true,
                        calledFromTridentMainActivityOnResume,
                        AppPreferences.getDeviceCountry(),
                        "3.6.3.11602",
                        android.os.Build.MODEL,
                        android.os.Build.MANUFACTURER
                    )
                }
            } else {
                if (Bootstrapper.getAgreementsManager().hasUserAccount()) {
                    getOSCompatibilityStatusFromServer(
                        true,
                        calledFromTridentMainActivityOnResume,
                        AppPreferences.getDeviceCountry(),
                        "3.6.3.11602",
                        android.os.Build.MODEL,
                        android.os.Build.MANUFACTURER
                    )
                }
            }
        }
    }

    /**
     * Reads the flag that the compatibility flow sets to true whenever it asks the activity to
     * show a compatibility screen.
     */
    fun osCompatibilityFragmentStartedFromTridentMainActivity(): Boolean {
        return tridentMainActivityManager.getStartOSCompatibilityFragmentFromTridentMainActivity()
    }

    fun clearOSCompatibilityFragmentStartedFromHelpMenu() {
        helpDataManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
    }

    fun disableNfc() {
        _tridentMainActivityEvent.value = Event2(TridentMainActivityEvent.DisableNfc)
    }

    fun enableNfc() {
        _tridentMainActivityEvent.value = Event2(TridentMainActivityEvent.EnableNfc)
    }

    fun registerNfcListener(handleScan: (Tag) -> Unit) {
        _tridentMainActivityEvent.value =
            Event2(TridentMainActivityEvent.RegisterNfcListener(handleScan))
    }

    fun unregisterNfcListener() {
        _tridentMainActivityEvent.value = Event2(TridentMainActivityEvent.RemoveNfcListener)
    }

    fun lockNavigationView() {
        emitMenuStateEvent(UiEvent.Confirm)
    }

    fun unlockNavigationView() {
        emitMenuStateEvent(UiEvent.Save)
    }

    fun shouldToggleDrawer() {
        emitMenuStateEvent(UiEvent.Close)
    }

    fun getPostedAlarmsHandler(): PostedAlarmsHandler {
        return postedAlarmsHandler
    }

    /**
     * Returns null until the UI sets a banner ViewModel.
     */
    fun getCurrentScanBannerViewModel() = currentScanBannerViewModel

    fun setCurrentScanBannerViewModel(scanBannerViewModel: ScanBannerViewModel?) {
        currentScanBannerViewModel = scanBannerViewModel
    }

    fun getMissedNotificationHandler(): MissedNotificationHandler = missedNotificationHandler

    fun getVolumeChangeIntentAction(): String {
        return volumeChangeIntentAction
    }

    /**
     * Result of the DND part of a check: whether DND is on now, and whether DND was found off
     * after having been flagged for the alarms-unavailable dialog.
     */
    class AuDndInfo(private val isAuDND: Boolean, private val auDndHasBeenFixed: Boolean) {
        fun isAuDND(): Boolean {
            return isAuDND
        }
        fun getAuDndHasBeenFixed(): Boolean {
            return auDndHasBeenFixed
        }
    }

    /**
     * True when the alarms-unavailable notification id is currently shown in the notification
     * center.
     */
    internal fun isAlarmUnavailablePresent(): Boolean {
        return tridentNotificationsManager.isAlarmIdOnNotificationCenter(TridentNotificationsManager.ALARMS_UNAVAILABLE_NOTIFICATION_ID)
    }

    /**
     * With no notification showing, one is always posted without the fixed flag; with one already
     * showing, handleRepresentAuNotification posts only for DND cases.
     */
    internal fun handleNewAuConditions(auDndInfo: AuDndInfo) {
        if (isAlarmUnavailablePresent()) {
            handleRepresentAuNotification(auDndInfo)
        } else {
            postAuNotification(false)
        }
    }

    /**
     * Both strings come from resources at call time; each call uses the next id from the shared
     * counter, so each post gets a different id.
     */
    internal fun postAuNotification(auDndHasBeenFixed: Boolean) {
        val title = requireApplication().getString(R.string.alarms_unavailable_title)
        val msg = requireApplication().getString(R.string.alarms_unavailable_msg7)
        val type = NMCategoryType.AlarmsUnavailable
        eventBus.sendEvent(
            NMAlarmsUnavailableEvent(
                title, msg, type, synchronized(Companion) { alarmUnavailableEventId++ }, auDndHasBeenFixed
            )
        )
    }
    /**
     * Reposts with the fixed flag false while DND is on and true once DND has been turned off; for
     * a non-DND failure with the notification already showing, nothing is reposted.
     */
    private fun handleRepresentAuNotification(auDndInfo: AuDndInfo) {
        if (auDndInfo.isAuDND()) {
            postAuNotification(false)
        } else if (auDndInfo.getAuDndHasBeenFixed()) {
            postAuNotification(true)
        }
    }

    /**
     * When DND is on, the service adaptor is suspended and the dialog shown. It is shown on the
     * first detection, or again while it is flagged but not currently showing. When DND is off
     * after having been flagged, the deferred sensor events are replayed, state is cleared and
     * everything is resumed.
     */
    internal fun checkAlarmUnavailableDND(): AuDndInfo {
        val isDndOn = notificationUtils.isDndOn()
        LibreViewManager.updateUploadRecordsLimit()
        var fixedDND = false
        if (isDndOn) {
            // Suspends on every check that finds DND on, not only the first one.
            Bootstrapper.getServiceAdaptor().suspend()
            if (TridentMainActivityManager.getShowAUDND() != true) {
                TridentMainActivityManager.setShowAUDND(true)
                _tridentMainActivityEvent.value =
                    Event2(TridentMainActivityEvent.ShowAlarmsUnavailableDialog)
            } else if (TridentMainActivityManager.isAUDNDShowing() == false) {
                _tridentMainActivityEvent.value =
                    Event2(TridentMainActivityEvent.ShowAlarmsUnavailableDialog)
            }
        } else if (TridentMainActivityManager.getShowAUDND() == true) {
            // Clearing the last list makes the comparison that follows in checkAlarmUnavailable
            // treat any failure as new.
            lastAuFailedList = listOf()
            // Check if we also need to show the sensor expire
            if (TridentMainActivityManager.getAlarmsUnavailableSensorExpires() > 0) {
                // A stored expiry count above 0 is replayed as AMSensorEndingEvent unless the
                // sensor has already ended; it is reset to 0 in both cases.
                if (appCore.getSensorState()?.getState() != SensorState.SensorStateValue.SENSOR_ENDED) {
                    val ame = AMSensorEndingEvent(
                        TridentMainActivityManager.getAlarmsUnavailableSensorExpires()
                    )
                    eventBus.sendEvent(ame)
                }
                TridentMainActivityManager.setAlarmsUnavailableSensorExpires(0)
            }
            // Check if we also need to show the sensor ended alarm
            TridentMainActivityManager.getAlarmsUnavailableSensorEnded()?.let {
                // The held ended-sensor alarm is replayed with the current time and fixed final
                // arguments, then cleared so it is sent only once.
                val ame = AMAlarmNotifyEvent(
                    it.getNotifyType(),
                    it.getAlarmId(),
                    it.getCurrentReading(),
                    it.getTrend(),
                    AppClock.getCurrentTime(),
                    it.getLifeCount(),
                    true,
                    0
                )

                eventBus.sendEvent(ame)
                TridentMainActivityManager.setAlarmsUnavailableSensorEnded(null)
            }
            // Check if we also need to show the sensor ready alarm
            if (TridentMainActivityManager.getAlarmsUnavailableSensorReadyUpdate()) {
                var psw = AMSensorWarmupCompleteEvent()
                eventBus.sendEvent(psw)
                TridentMainActivityManager.setAlarmsUnavailableSensorReadyUpdate(false)
            }

            // Flags are reset before resuming, and the activity is told to close the dialog;
            // fixedDND is true only on this path.
            TridentMainActivityManager.setAlarmsUnavailableDNDFirst(false)
            TridentMainActivityManager.setShowAUDND(false)
            Bootstrapper.getServiceAdaptor().resume()
            AlarmManager.getInstance().resume()
            _tridentMainActivityEvent.value =
                Event2(TridentMainActivityEvent.CancelAlarmsUnavailableDialog)

            Bootstrapper.getEventBus().sendEvent(DNDDisableEvent())
            fixedDND = true
        }
        return AuDndInfo(
            isDndOn, fixedDND
        )
    }

    /**
     * Commands for the activity, sent through the StateFlow; objects carry no data, while the
     * classes carry a message, compatibility values or the NFC scan callback.
     */
    sealed class TridentMainActivityEvent {
        object WelcomeStart : TridentMainActivityEvent()
        object SettleUiAtPostWelcome : TridentMainActivityEvent()
        object CheckPatchBootstrapEvent : TridentMainActivityEvent()
        object CompatibilityStatusCheckStarted : TridentMainActivityEvent()
        class CompatibilityStatusError(val errorMessage: String) :
            TridentMainActivityEvent()

        /**
         * Created only by updateCompatibilityStatus, whose login flag fills the third field.
         */
        class UpdateCompatibilityScreen(
            val compatibilityStatus: CompatibilityStatus,
            val actionCode: Int,
            val calledFromTridentMainActivityOnResume: Boolean
        ) :
            TridentMainActivityEvent()

        object DisplayOSCompatibilityScreen : TridentMainActivityEvent()
        object RelaunchHelpCompatibilityScreen : TridentMainActivityEvent()
        object ShowAlarmsUnavailableDialog: TridentMainActivityEvent()
        object CancelAlarmsUnavailableDialog: TridentMainActivityEvent()
        object DisableNfc: TridentMainActivityEvent()
        object EnableNfc: TridentMainActivityEvent()
        class RegisterNfcListener(val onScan: (Tag) -> Unit): TridentMainActivityEvent()
        object RemoveNfcListener: TridentMainActivityEvent()
    }

}
