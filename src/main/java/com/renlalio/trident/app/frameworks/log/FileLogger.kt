/*
 * Sends each entry to logcat at once and queues a timestamped copy that a background coroutine on
 * the IO dispatcher appends to a size-limited log file. The log call never waits on disk: lines
 * pass through a bounded channel, and a single consumer drains it in order, so file writes never
 * overlap.
 */
package com.renlalio.trident.app.frameworks.log

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

class FileLogger(context: Context) : AndroidLogger {

    companion object {
        private const val MAX_TAG_LENGTH = 23
    }

    private val logFile : LogFile by lazy {
        val dir: File = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                ?: File("./")
        return@lazy LogFile(dir.absolutePath)
    }

    /**
     * Once 1000 lines are pending, trySend fails and the line is dropped from the file, though it
     * still reached logcat.
     */
    private val CHANNEL_CAPACITY : Int = 1000

    private val job = SupervisorJob()

    private var scope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)

    private val channel = Channel<String>(CHANNEL_CAPACITY)

    /**
     * The consumer starts at construction and runs until the channel is closed or the scope
     * cancelled.
     */
    init {
        scope.launch {
            channel.consumeEach { line ->
                logFile.append(line)
            }
        }
    }

    override fun log(level: LoggerLevel, tag: String, message: String, e: Throwable?) {
        // For example, tag "com.app.MainActivity" becomes "MainActivity" in logcat, while the file
        // line keeps the full tag.
        Log.println(
                LogUtil.loggerLevelToAndroidLogPriority(level),
                // The Android adb logcat tool uses a max length for tags, shorten the tag for it
                tag.substringAfterLast('.').takeLast(MAX_TAG_LENGTH),
                LogUtil.formatMessage(message, e)
        )

        val line = LogUtil.formatDateAndTag(tag) + ": " + LogUtil.formatMessage(message, e)

        // The result is ignored, so a full or closed channel loses the line without error.
        channel.trySend(line)
    }
}
