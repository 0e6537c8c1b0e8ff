package com.renlalio.trident.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.CrashHandler
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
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

/** Crash reporting and the locale-change receiver, as the Application sets them up. */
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
}
