/*
 * Formats log lines and queues them in a bounded channel, from which one background coroutine on
 * the IO dispatcher appends them to a SecureFile. secureFileLogs stops that writer and waits for
 * it, reads the files, then starts a new writer; the channel stays open, so lines logged meanwhile
 * wait in its buffer.
 */
package com.renlalio.trident.app.frameworks.log

import android.content.Context
import android.os.Environment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class SecureFileLogger(context: Context) : AndroidLogger {

    private val CHANNEL_CAPACITY = 1000

    private val logFile: SecureFile by lazy {
        // Falls back to the working directory when getExternalFilesDir returns null.
        SecureFile((context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: File("./")).absolutePath)
    }

    private val job = Job()
    protected val scope = CoroutineScope(Dispatchers.IO + job)

    private val channel: Channel<String> = Channel(CHANNEL_CAPACITY)

    private var logjob: Job

    init {
        logjob = scope.launch {
            consumeLogFileWrite()
        }
    }

    // Writes queued log lines to the file until the job is cancelled.
    private suspend fun consumeLogFileWrite() {
        while (true) {
            logFile.append(channel.receive())
        }
    }

    override fun log(level: LoggerLevel, tag: String, message: String, e: Throwable?) {
        val logMessage = LogUtil.formatDateAndTag(tag) + ": " + LogUtil.formatMessage(message, e)
        // trySend never suspends: once 1000 lines are queued, further lines are dropped.
        channel.trySend(logMessage)
    }

    suspend fun secureFileLogs(): Array<File> {
        logjob.cancelAndJoin()
        val logFiles = logFile.secureFileLogs()

        logjob = scope.launch { consumeLogFileWrite() }

        return logFiles
    }
}
