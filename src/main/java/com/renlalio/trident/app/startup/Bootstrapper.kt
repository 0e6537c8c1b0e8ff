package com.renlalio.trident.app.startup

import android.app.Application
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
import com.renlalio.trident.app.core.managers.ApplicationStateManager
import com.renlalio.trident.app.core.state.AppCorePref
import com.renlalio.trident.app.core.state.CorePreferences
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.mobileservices.ServiceAdaptor

/**
 * Holds the app's shared services. The Application starts it once; the services are built off the
 * main thread by the init job, which the splash screen waits for.
 */
object Bootstrapper {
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
}
