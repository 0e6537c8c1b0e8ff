/*
 * Appends text to Logs/log.txt under the given directory, rotating when it grows past 5 MiB.
 * Before each append, and once at construction, an oversized file is renamed to a timestamped
 * backup and a fresh empty log.txt is started.
 */
package com.renlalio.trident.app.frameworks.log

import java.io.File
import java.util.Date

internal class LogFile(private val directory : String): FileProxy {

    private val subDir = "Logs"

    private fun backUpFile() {
        val backUpFileName = getBackupFileName()
        val backUpFile = File(dir, backUpFileName)
        getFile().renameTo(backUpFile)

        file = File(dir, fileName)
        file.createNewFile()
    }

    /**
     * Spaces and colons from the formatted date are replaced to give a file-name-friendly backup
     * name.
     */
    private fun getBackupFileName() : String {
        return "backup-${FileProxy.Companion.backupFileDateFormatter.format(Date())}.txt"
            .replace(" ", "--")
            .replace(":", "-")
    }

    private val fileName = "log.txt"

    /**
     * mkdir creates only the last level, so the given directory must already exist.
     */
    private val dir: File by lazy {
        val logDir = File(directory, subDir)
        if (!logDir.exists()) {
            logDir.mkdir()
        }
        return@lazy logDir
    }

    private var file : File = File(dir,fileName)

    private fun getFile(): File {
        if (!file.exists()){
            file.createNewFile()
        }

        return file
    }

    private fun getMaxSizeExceeded() : Boolean {
        val file = getFile()

        // 5 MiB
        return file.length() > 5242880L
    }

    /**
     * Placed after the property initializers so that file is already set when the size check runs.
     */
    init {
        if (getMaxSizeExceeded()) {
            backUpFile()
        }
    }

    override fun append(line: String) {
        if (getMaxSizeExceeded()) {
            backUpFile()
        }

        getFile().appendText(line)
    }
}
