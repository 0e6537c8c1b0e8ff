/*
 * Appends a timestamped, tagged entry with its stack trace to a file in the app's external
 * documents folder, but only when logging was enabled at construction.
 */
package com.renlalio.trident.app.frameworks.log

import android.content.Context
import android.os.Environment
import java.io.File

class EmergencyLogger(
        private val shouldLog: Boolean,
        context: Context) {

    /**
     * Built on first access only, falling back to the working directory when external storage is
     * unavailable.
     */
    val file : FileProxy by lazy {
        val dir: File = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                ?: File("./")

        return@lazy when (shouldLog) {
            true -> LogFile(dir.absolutePath)
            false -> SecureFile(dir.absolutePath)
        }
    }

    fun log(tag: String, message: String, e: Throwable) {
        // Returning here before touching file means the lazy file is never created when logging is
        // off.
        if (!shouldLog) {
            return
        }

        file.append(LogUtil.formatDateAndTag(tag) + LogUtil.formatMessage(message, e))
    }
}
