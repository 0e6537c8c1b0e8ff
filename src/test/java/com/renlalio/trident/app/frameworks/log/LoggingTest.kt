package com.renlalio.trident.app.frameworks.log

import android.os.Environment
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.frameworks.utils.Logger
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    @Test
    fun loggerLinesReachTheLogFileWithDateTagAndTrace() {
        val dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        val logFile = File(dir, "Logs/log.txt")
        Logger.error("SensorTag", "reading rejected", IllegalStateException("bad crc"))
        AppLauncher.settle { logFile.exists() && logFile.readText().contains("bad crc") }

        val text = logFile.readText()
        assertTrue(text, Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3}[+-]\d\d:?\d\d ->  SensorTag: reading rejected\n""").containsMatchIn(text))
        assertTrue(text.contains("java.lang.IllegalStateException: bad crc"))
    }
}
