package com.renlalio.trident.app.startup

import alarmstour.AlarmsTourManager
import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.renlalio.trident.app.ui.home.viewmodel.ScanBannerViewModel
import com.renlalio.trident.app.core.alarms.TridentMainViewModel
import com.renlalio.trident.app.database.DatabaseListener
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.renlalio.trident.app.database.RealmDatabaseConfig
import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.eventbus.RxEventBus
import com.renlalio.trident.app.frameworks.log.FileLogger
import com.renlalio.trident.app.frameworks.utils.Logger
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.AnalyticsManager
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.services.labeling.LabelingUtil
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import startup.StartUpManager
import com.renlalio.trident.app.ui.libreview.data.LibreAccountLoginHandler
import com.renlalio.trident.app.ui.libreview.data.PasswordRecoverHandler
import com.renlalio.trident.app.ui.libreview.data.LibreAccountSignupHandler
import com.renlalio.trident.app.ui.libreview.data.MinorAccountHandler
import com.renlalio.trident.app.ui.libreview.data.AuthenticateUpdateProfileHandler
import com.renlalio.trident.app.ui.libreview.data.DeleteAccountHandler
import com.renlalio.trident.app.ui.common.ContextStringProvider
import com.renlalio.trident.app.ui.common.ResourceProvider
import com.renlalio.trident.app.core.managers.ApplicationStateManager
import com.renlalio.trident.app.core.state.AppCorePref
import com.renlalio.trident.app.core.state.CorePreferences
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.mobileservices.ServiceAdaptor
import com.renlalio.trident.app.core.alarms.MissedNotificationHandler
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.services.notificationService.TridentNotificationsManager
import com.renlalio.trident.app.util.SensorEventUtil
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.services.MediaSoundManager
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager

/**
 * Holds the app's shared services. The Application starts it once; the services are built off the
 * main thread by the init job, which the splash screen waits for.
 */
object Bootstrapper : ForegroundServiceHandler, AppStartListener {
    private lateinit var application: Application
    private lateinit var preferences: SharedPreferences
    private lateinit var initJob: Job

    val eventBus: EventBus
        @JvmName("eventBus") get() = EventBus.getInstance()
    val rxEventBus: RxEventBus = RxEventBus.getInstance()
    val alarmManager = AlarmManager()

    val serviceDirectory: ServiceDirectory
        @JvmName("serviceDirectory") get() = ServiceDirectory.INSTANCE

    val sharedPreferences: SharedPreferences
        @JvmName("sharedPreferences") get() = preferences

    @OptIn(DelicateCoroutinesApi::class)
    @JvmStatic
    fun init(application: Application) {
        this.application = application
        Logger.setLoggers(FileLogger(application))
        preferences = PreferenceManager.getDefaultSharedPreferences(application)
        ServiceDirectory.INSTANCE = ServiceDirectory(application)
        ServiceDirectory.INSTANCE.setAnalyticsManager(AnalyticsManager.instance(application))
        RealmDatabaseConfig.initializeRealm(application)
        StartUpManager.checkAppVersion()
        initJob = GlobalScope.launch(Dispatchers.IO) { }
    }

    fun getInitJob(): Job = initJob

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences = preferences

    @JvmStatic
    fun getEventBus(): EventBus = eventBus

    @JvmStatic
    fun getServiceDirectory(): ServiceDirectory = ServiceDirectory.INSTANCE

    @JvmStatic
    fun getServices(): ServiceDirectory = ServiceDirectory.INSTANCE

    val agreementsManager: AgreementsManager
        @JvmName("agreementsManager") get() = AgreementsManager

    @JvmStatic
    fun getAgreementsManager(): AgreementsManager = AgreementsManager

    val libreAccountManager: LibreAccountManager
        @JvmName("libreAccountManager") get() = LibreAccountManager

    @JvmStatic
    fun getLibreAccountManager(): LibreAccountManager = LibreAccountManager

    val resourceProvider: ResourceProvider by lazy { ContextStringProvider(application) }

    // Built on each use with the current ServiceDirectory, which init replaces.
    val loginHandler: LibreAccountLoginHandler
        get() = LibreAccountLoginHandler(ServiceDirectory.INSTANCE, AgreementsManager, LibreAccountManager, StartUpManager)

    val passwordRecoverHandler: PasswordRecoverHandler get() = PasswordRecoverHandler(ServiceDirectory.INSTANCE)

    val createAccountSignupHandler: LibreAccountSignupHandler get() = LibreAccountSignupHandler(ServiceDirectory.INSTANCE)

    val minorAccountSignupHandler: MinorAccountHandler get() = MinorAccountHandler(ServiceDirectory.INSTANCE)

    val authenticateHandler: AuthenticateUpdateProfileHandler
        get() = AuthenticateUpdateProfileHandler(ServiceDirectory.INSTANCE, StartUpManager)

    val deleteAccountHandler: DeleteAccountHandler get() = DeleteAccountHandler(ServiceDirectory.INSTANCE)

    val startUpManager: StartUpManager
        get() = StartUpManager

    val alarmsTourManager: AlarmsTourManager
        get() = AlarmsTourManager

    val appConfig: AppConfig
        @JvmName("appConfig") get() = AppConfig

    @JvmStatic
    fun getAppConfig(): AppConfig = AppConfig

    private val corePreferences: CorePreferences by lazy { AppCorePref(application) }
        @JvmName("corePreferences") get

    @JvmStatic
    fun getCorePreferences(): CorePreferences = corePreferences

    val applicationStateManager: ApplicationStateManager by lazy { ApplicationStateManager(corePreferences) }
        @JvmName("applicationStateManager") get

    @JvmStatic
    fun getApplicationStateManager(): ApplicationStateManager = applicationStateManager

    val appCore: AppCore
        @JvmName("appCore") get() = AppCore

    @JvmStatic
    fun getAppCore(): AppCore = AppCore

    @JvmStatic
    fun getSensorEntityManager(): SensorEntityManager = SensorEntityManager

    /** The sensor service's adaptor; the service sets it when it starts. */
    lateinit var serviceAdaptor: ServiceAdaptor
        @JvmName("serviceAdaptor") get

    @JvmStatic
    fun getServiceAdaptor(): ServiceAdaptor = serviceAdaptor

    @JvmStatic
    fun getLabelingUtil(): LabelingUtil = LabelingUtil

    val notificationManager: NotificationManager
        get() = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val androidAlarmManager: android.app.AlarmManager
        get() = application.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager

    val audioManager: AudioManager
        get() = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val notificationUtils: NotificationUtils
        get() = NotificationUtils

    val mediaSoundManager: MediaSoundManager by lazy { MediaSoundManager() }

    @JvmStatic
    fun getSensorEventUtil(): SensorEventUtil = SensorEventUtil

    @JvmStatic
    fun getTridentMainActivityManager(): TridentMainActivityManager = TridentMainActivityManager

    @get:JvmName("tridentNotificationsManager")
    val tridentNotificationsManager: TridentNotificationsManager by lazy { TridentNotificationsManager(application) }

    @JvmStatic
    fun getTridentNotificationsManager(): TridentNotificationsManager = tridentNotificationsManager

    private val missedNotificationHandler: Lazy<MissedNotificationHandler> = lazy { MissedNotificationHandler() }

    @JvmStatic
    fun getMissedNotificationHandler(): MissedNotificationHandler = missedNotificationHandler.value

    /** Builds TridentMainViewModel from the shared objects, for the activity and its fragments. */
    val tridentMainViewModelFactory: ViewModelProvider.Factory
        @JvmName("tridentMainViewModelFactory") get() = viewModelFactory {
            initializer { TridentMainViewModel(application, DatabaseListener, AppConfig, LibreAccountManager, NotificationUtils) }
        }

    @JvmStatic
    fun getTridentMainViewModelFactory(): ViewModelProvider.Factory = tridentMainViewModelFactory

    /** Builds the home screen's view model. */
    @JvmStatic
    fun getHomeFragmentViewModelFactory(): ViewModelProvider.Factory = viewModelFactory()

    /** Builds the start-up flow's view model for the tour screens that ask it for the start screen. */
    val startUpViewModelFactory: ViewModelProvider.Factory
        get() = viewModelFactory()

    /** Builds the home screen's scan banner view model, on the application context. */
    @JvmStatic
    fun getScanBannerViewModelFactory(): ViewModelProvider.Factory = viewModelFactory {
        initializer { ScanBannerViewModel(application) }
    }

    /** Builds the view models that take no constructor arguments. */
    @JvmStatic
    fun viewModelFactory(): ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()

    /** True while a sensor is in use: the latest sensor event names one. */
    @JvmStatic
    /** Starts (or refreshes) the service that keeps the sensor link running in the foreground. */
    fun updateForegroundService() {
        val context = com.renlalio.trident.app.TridentMainApplication.getAppContext()
        context.startService(android.content.Intent(context, com.renlalio.trident.app.services.mobileService.MobileManagerService::class.java))
    }

    /** Stops the service that keeps the sensor link running in the foreground. */
    fun stopMobileForegroundService() {
        val context = com.renlalio.trident.app.TridentMainApplication.getAppContext()
        context.stopService(android.content.Intent(context, com.renlalio.trident.app.services.mobileService.MobileManagerService::class.java))
    }

    /** Starts the sensor service, as a foreground service when [inForeground]. */
    override fun setForeground(inForeground: Boolean) {
        val context = com.renlalio.trident.app.TridentMainApplication.getAppContext()
        val intent = android.content.Intent(context, com.renlalio.trident.app.services.mobileService.MobileManagerService::class.java)
        if (inForeground) context.startForegroundService(intent) else context.startService(intent)
    }

    /**
     * Stores when the started sensor's wear time ends (SENSOR_ENDING_AT, ms): its activation plus wearDuration minutes;
     * the warnings that it ends soon are set for it.
     */
    override fun setSensorEndingAt(activationTime: java.util.Date, wearDuration: Int) {
        sharedPreferences.edit().putLong("SENSOR_ENDING_AT", activationTime.time + wearDuration * 60_000L).apply()
        com.renlalio.trident.app.frameworks.alarms.PendingAlarmReceiver.postNextEndingAlarm(application)
    }

    fun isSensorActiveNow(): Boolean = SensorEntityManager.getActiveSensor() != null

    /** True while the given sensor service is running in this app. */
    @Suppress("DEPRECATION")
    fun isSensorActive(context: Context, serviceClass: Class<*>): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager)
            .getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }

    /** Set once the alarm engine has been reset in this process. */
    private var alarmEngineReset = false

    fun isAlarmEngineReset(): Boolean = alarmEngineReset

    fun setAlarmEngineReset(reset: Boolean) {
        alarmEngineReset = reset
    }

    /** The account's sign-in state, as the drawer shows it. */
    fun getAccountState(): LibreAccountManager = LibreAccountManager

    /** Whether reminders may be scheduled as exact alarms, as last read from the system. */
    var reminderAlarmPermission: Boolean = true
        private set

    @JvmStatic
    fun updateReminderAlarmPermission(application: Application) {
        val systemAlarmManager = application.getSystemService(android.app.AlarmManager::class.java)
        reminderAlarmPermission = android.os.Build.VERSION.SDK_INT < 31 || systemAlarmManager?.canScheduleExactAlarms() == true
    }
}
