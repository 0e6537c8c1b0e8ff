package com.renlalio.trident.app.upload

import accountserver.AccountServer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.glucose.SensorStatus
import app.glucose2.ConfigSource
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.database.DatabaseListener
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.database.managers.UploadQueueManager
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3RealtimeReadingEvent
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import com.renlalio.trident.app.ui.logbook.viewModel.LogbookViewModel
import com.renlalio.trident.app.upload.UDOWorker.UploadData
import com.renlalio.trident.app.upload.libreView.DisableConnectedAppsAndSignOut
import com.renlalio.trident.app.upload.libreView.LVUploadFailedEvent
import io.realm.Realm
import java.time.Duration
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import labelingserver.LabelingServer
import notes.MealType
import notes.ExerciseType
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The data upload against the account-server stand-in. WorkManager's test driver is not served
 * here, so WorkManager runs on an executor the test drains.
 */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val labeling = LabelingServer()
    private val server = AccountServer()
    private val tasks = ConcurrentLinkedQueue<Runnable>()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun serversAndWorkManager() {
        Realm.deleteRealm(Realm.getDefaultConfiguration()!!)
        LibreAccountManager.resetSession()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ServiceDirectory.LABELING_SERVER_URL_SETTING, labeling.start()).commit()
        val accountServerUrl = server.start()
        labeling.setVariable("accountServer", accountServerUrl)
        runBlocking { AppConfigSetup.loadConfig(app, false) }
        AppConfigManager.upsert(AppConfigConstKeys.SystemConfigKeys.NewYuUrl.toString(), 0, accountServerUrl, ConfigSource.RUNTIME)
        AppConfig.retrieveSystemConfiguration(true)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        server.register("ana@example.com", "Secret12345678", "firstName" to "Ana")

        val executor = Executor { tasks.add(it) }
        val configuration = Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(executor), true))
        runWork { tasks.isEmpty() }
        UploadData.initialize(app)
    }

    @After
    fun stopServers() {
        LibreAccountManager.resetSession()
        server.stop()
        labeling.stop()
    }

    private fun signIn() {
        runBlocking { Bootstrapper.loginHandler.login(CredentialForm("ana@example.com", "Secret12345678", false, false)).toList() }
        assertTrue(LibreAccountManager.isLoggedIn())
    }

    /**
     * Runs WorkManager's queued work and the main looper, a second on at a time, until [done] or
     * 40 s have passed (an upload within 15 s of the last one waits out the rest of them).
     */
    private fun runWork(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 40000
        while (!done() && System.currentTimeMillis() < end) {
            while (tasks.isNotEmpty()) runCatching { tasks.poll()!!.run() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
    }

    private fun storeNote(comment: String) {
        LogbookViewModel(app).createNoteEntityAndUpdateUI(null, DateTime.now(), comment, "LogbookFragment", null,
            false, false, false, false, 0.0, 0.0, ExerciseType.NONE, 0.0, 0.0, MealType.NONE, false)
        AppLauncher.settle { UploadQueueManager.getAll().any { it.recordType == "NOTE" } }
    }

    private fun uploadedTypes() = server.uploads("ana@example.com").map { it.get("recordType").asString }

    @Test
    fun readingsNotesAndSensorEventsStoredWhileSignedInAreUploadedInOrderAndMarkedSent() {
        signIn()
        val sensor = SensorEntity(id = 41, serialNumber = "UPLOAD0001").also { insertOrUpdate(it) }
        EventBus.getInstance().sendEvent(MSLibre3RealtimeReadingEvent("UPLOAD0001", 100, Date(), 120.0, 3, 0.0, 0, true, 0, 0,
            0, 0.0, 0, 0, 0, 0, 0.0, null, 120.0, 0.0, false, 0, false))
        storeNote("after lunch")
        DatabaseListener.updateSensorStatus(sensor, SensorStatus.ACTIVATED)
        AppLauncher.settle { UploadQueueManager.getAll().size == 3 }
        assertEquals(listOf("CURRENT_READING", "NOTE", "SENSOR_EVENTS"), UploadQueueManager.getAll().map { it.recordType })

        runWork { uploadedTypes().size == 3 }

        assertEquals(listOf("CURRENT_READING", "NOTE", "SENSOR_EVENTS"), uploadedTypes())
        assertTrue(UploadQueueManager.getAll().isEmpty())
        // Each record carries its stored item's entry; the upload, the phone's settings.
        val entries = server.uploads("ana@example.com").map { it.getAsJsonObject("entry").getAsJsonObject("extendedProperties") }
        assertEquals(120.0, entries[0].get("valueInMgPerDl").asDouble, 0.0)
        assertEquals("after lunch", entries[1].get("comment").asString)
        assertEquals(SensorStatus.ACTIVATED.ordinal, entries[2].get("eventCode").asInt)
        assertEquals(app.getString(R.string.mgdl), server.deviceSettings("ana@example.com")!!.getAsJsonObject("factoryConfig").get("UOM").asString)
    }

    @Test
    fun aFailedUploadStaysQueuedAndIsRetried() {
        signIn()
        server.failUploads(1)
        var failed = false
        EventBus.getInstance().registerEvent("UploadTest", LVUploadFailedEvent::class.java, false) { failed = true }
        storeNote("retry me")

        runWork { failed && tasks.isEmpty() }
        EventBus.getInstance().unRegisterReceiver("UploadTest")
        assertEquals(emptyList<String>(), uploadedTypes())
        assertEquals(listOf("NOTE"), UploadQueueManager.getAll().map { it.recordType })

        // WorkManager retries after its 10 s back-off.
        runWork { uploadedTypes().isNotEmpty() }
        assertEquals(listOf("NOTE"), uploadedTypes())
        assertTrue(UploadQueueManager.getAll().isEmpty())
    }

    @Test
    fun anUploadRefusedForAnEndedSessionSignsTheUserOut() {
        signIn()
        server.endSessions("ana@example.com")
        var signOuts = 0
        EventBus.getInstance().registerEvent("UploadTest", DisableConnectedAppsAndSignOut::class.java, false) { signOuts++ }
        storeNote("session ended")

        runWork { signOuts > 0 }
        EventBus.getInstance().unRegisterReceiver("UploadTest")
        assertEquals(1, signOuts)
        assertEquals(emptyList<String>(), uploadedTypes())
    }

    @Test
    fun theSignedInAccountOutlivesTheAppsProcessAndItsSessionStillUploads() {
        signIn()
        val token = LibreAccountManager.getAccount()!!.userToken
        // The phone ends the app's process: what lives only in memory is gone, the preferences and the database stay.
        LibreAccountManager::class.java.getDeclaredField("account").apply { isAccessible = true }.set(null, null)
        storeNote("after a restart")

        runWork { uploadedTypes().isNotEmpty() }
        assertEquals(listOf("NOTE"), uploadedTypes())
        assertEquals(token, LibreAccountManager.getAccount()!!.userToken)
    }

    @Test
    fun nothingIsSentWhileSignedOut() {
        storeNote("signed out")

        runWork { tasks.isEmpty() }
        assertEquals(emptyList<String>(), uploadedTypes())
        assertEquals(listOf("NOTE"), UploadQueueManager.getAll().map { it.recordType })
    }
}
