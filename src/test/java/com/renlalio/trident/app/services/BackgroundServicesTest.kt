package com.renlalio.trident.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.CrashHandler
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.managers.AppEventManager
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.EventPlugin
import com.segment.analytics.kotlin.core.platform.Plugin
import io.realm.Realm
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import io.sentry.Sentry
import io.sentry.SentryEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Analytics, crash reporting and the locale- and time-zone-change receivers, as the Application sets them up. */
@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    companion object {
        /** What reaches the handler that was in place before the Application started. */
        val beforeApp = mutableListOf<Throwable>()

        @JvmStatic
        @BeforeClass
        fun handlerBeforeTheApp() {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> beforeApp.add(e) }
        }
    }

    @Test
    fun anUncaughtExceptionGoesThroughCrashHandlerToTheCrashReporter() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        AppConfig.loadConfigRuntime(AppConfigConstKeys.UserSettingsKeys.AppCrashTrackingDSN.toString(), "http://key@127.0.0.1:9/1")
        AppConfig.loadConfigRuntime(AppConfigConstKeys.UserSettingsKeys.AppCrashTracking.toString(), "true")
        AgreementsManager.initConfiguration()
        val reported = mutableListOf<SentryEvent>()
        Sentry.getCurrentHub().options.apply {
            flushTimeoutMillis = 0
            setBeforeSend { event, _ -> reported.add(event); null }
        }
        val crash = IllegalStateException("crash")

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        assertEquals(listOf("crash"), reported.map { it.throwable?.message })
        assertEquals(listOf(crash), beforeApp)
    }

    @Test
    fun aLocaleChangeRenamesTheNotificationChannels() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(
            NotificationChannel("Alarms Unavailable Notification Channel ID", "old name", NotificationManager.IMPORTANCE_HIGH))

        app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(app.getString(R.string.alarms_unavailable_title),
            notifications.getNotificationChannel("Alarms Unavailable Notification Channel ID").name)
    }

    @Test
    fun analyticsEventsReachTheAnalyticsClientOnlyWhileAnalyticsIsOn() {
        AppConfig.loadConfigRuntime(AppConfigConstKeys.UserSettingsKeys.AppAnalyticsAPIKey.toString(), "key")
        val analytics = ServiceDirectory.INSTANCE.analyticsManager
        // Segment's client, reached through the private members that hold it, gets a plugin that
        // records the events it takes.
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
        val telemetry = (field(analytics, "telemetry\$delegate") as Lazy<*>).value!!
        val segment = field((field(telemetry, "clients") as List<*>).single()!!, "analytics") as Analytics
        val tracked = CopyOnWriteArrayList<String>()
        segment.add(object : EventPlugin {
            override val type = Plugin.Type.Before
            override lateinit var analytics: Analytics
            override fun track(payload: TrackEvent) = payload.also { tracked.add(it.event) }
        })
        AppConfig.loadConfigRuntime(AppConfigConstKeys.UserSettingsKeys.AppAnalytics.toString(), "false")
        AgreementsManager.initConfiguration()
        analytics.event("splash_sign_in")
        AppConfig.loadConfigRuntime(AppConfigConstKeys.UserSettingsKeys.AppAnalytics.toString(), "true")
        AgreementsManager.initConfiguration()
        analytics.event("splash_get_started")

        val until = System.currentTimeMillis() + 10_000
        while (tracked.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(100)
        Thread.sleep(200)
        assertEquals(listOf("splash_get_started"), tracked)
    }

    @Test
    fun aTimeZoneChangeIsRecordedWithTheNewZone() {
        Realm.deleteRealm(Realm.getDefaultConfiguration()!!)
        val zone = TimeZone.getDefault()
        try {
            // The system sets the new zone, then tells the app
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
            app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"))
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals(listOf("Asia/Tokyo"), AppEventManager.getEventsByErrorCodeSince(46, Date(0)).map { it.timeZone })
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
