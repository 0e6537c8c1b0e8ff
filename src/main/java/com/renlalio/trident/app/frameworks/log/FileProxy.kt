package com.renlalio.trident.app.frameworks.log

import java.text.SimpleDateFormat
import java.util.Locale

/** A log file that lines are appended to. */
interface FileProxy {
    fun append(line: String)

    companion object {
        /** Names rotated backups; the callers replace the spaces and colons. */
        val backupFileDateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    }
}
