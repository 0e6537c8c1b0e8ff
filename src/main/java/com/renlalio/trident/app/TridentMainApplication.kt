package com.renlalio.trident.app

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import braze.BrazeManager
import com.renlalio.trident.app.database.DatabaseListener
import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.upload.LibreViewManager
import com.renlalio.trident.app.upload.UDOWorker.UploadData
import com.renlalio.trident.app.upload.libreView.LibreviewUploadDataListener
import compatibility.CompatibilityStatus

class TridentMainApplication : Application(), androidx.work.Configuration.Provider {

    private lateinit var TAG: String

    /**
     * Runs at construction, so it precedes onCreate.
     */
    init {
        TAG = javaClass.simpleName
    }

    private fun initializeBraze() {
        mBrazeManager = BrazeManager(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /** WorkManager starts on first use with this configuration (the uploads' worker). */
    override fun getWorkManagerConfiguration(): androidx.work.Configuration = androidx.work.Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instanceApplication = this
        Thread.setDefaultUncaughtExceptionHandler(wrap(Thread.getDefaultUncaughtExceptionHandler(), this))
        Bootstrapper.init(this)
        UploadData.initialize(this)
        LibreviewUploadDataListener.subscribeToEventbus()
        LibreViewManager.subscribeToEventbus()
        LibreAccountManager.updateAppCoreReceiverId()
        // The sensor's events reach the database, AppCore, the alarm notifications and the alarm
        // engine from the start, as TridentMainViewModel.updateSubscriptions joins them, unless
        // the phone was last rated incompatible.
        if (CompatibilityStatus.getSavedStatus() != CompatibilityStatus.INCOMPATIBLE) {
            DatabaseListener.registerEventListeners()
            DatabaseListener.collectSensorStreams()
            DatabaseListener.registerRxEventListener()
            AppCore.subscribeToEventBus()
            Bootstrapper.getTridentNotificationsManager().registerNotificationBusEvents()
            AlarmManager.getInstance().subscribeEvents()
            AlarmManager.getInstance().resume()
        }
        initializeBraze()
    }

    companion object {
        private var instanceApplication: TridentMainApplication? = null

        var mBrazeManager: BrazeManager? = null

        @JvmStatic
        fun getInstance(): TridentMainApplication = instanceApplication!!

        val instance: TridentMainApplication
            @JvmName("instance") get() = getInstance()

        @JvmStatic
        fun getAppContext(): Context = getInstance().applicationContext

        val context: Context
            @JvmName("context") get() = getAppContext()

        /** The Braze manager made in onCreate, or null before that. */
        val brazeManager: BrazeManager?
            get() = mBrazeManager

        /** Tracks the in-app messaging sessions of the activities: the Braze manager. */
        fun getSessionTracker(): BrazeManager? = mBrazeManager
    }
}
