package com.renlalio.trident.app.core.appConfig

import android.preference.PreferenceManager
import com.renlalio.trident.app.services.ServiceDirectory
import kotlinx.coroutines.runBlocking
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppConfigSetupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LabelingServer()

    private fun pointAt(baseUrl: String) =
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ServiceDirectory.LABELING_SERVER_URL_SETTING, baseUrl).commit()

    @After
    fun stopServer() = server.stop()

    @Test
    fun anUnreachableServerGivesTheRemoteFailure() {
        pointAt(server.start())
        server.stop()

        val result = runBlocking { AppConfigSetup.loadConfig(app, false) }

        assertTrue(result is AppConfigJsonResult.FailureRemote)
    }

    @Test
    fun theServedConfigIsLoadedAndAnswered() {
        pointAt(server.start(0))

        val result = runBlocking { AppConfigSetup.loadConfig(app, false) }

        assertTrue("$result ${(result as? AppConfigJsonResult.Failure)?.throwable}", result is AppConfigJsonResult.Success)
        assertEquals("REG-0000-SAMPLE", AppConfig.retrieveSystemConfiguration(true)?.appRegistrationNumber)
    }
}
