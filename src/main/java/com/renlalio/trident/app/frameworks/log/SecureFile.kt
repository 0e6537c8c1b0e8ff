/*
 * Keeps a diagnostics log whose writes go through Libre3SKBCryptoLib rather than direct file I/O,
 * and rotates it into timestamped backups once it passes 5 MB. Construction checks the size
 * through getFile, which creates the file and opens the crypto log session (the "latch"). append
 * writes each line through that session, and close ends it. Rotation closes the session, renames
 * the file, opens a fresh one, and waits for a background cleanup to delete old backups under the
 * retention policy.
 */
package com.renlalio.trident.app.frameworks.log

import com.renlalio.trident.app.frameworks.mobileservices.libre3.security.Libre3SKBCryptoLib
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.util.TokenHandler
import java.io.Closeable
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SecureFile(private val directory: String) : FileProxy, Closeable {

    private val subdir = "Logs"
    val retentionPolicy: Int = RETENTION_POLICY_BY_DATE
    /**
     * Under the by-date policy this counts days. Under the by-files policy it bounds how many
     * backups are kept.
     */
    val retentionParam: Int = 14 // 14 days = 2 weeks, or 14 files

    /**
     * Created lazily on first use. mkdir creates only the final level, so the parent directory
     * must already exist.
     */
    private val dir: File by lazy {
        val dirName = File(directory, subdir)
        if (!dirName.exists())
            dirName.mkdir()
        dirName
    }

    private var file: File = File(dir, LOG_FILE_NAME)
    /**
     * True only after the open-for-append call succeeds. While it is false, append and close do
     * nothing.
     */
    private var skbLatched: Boolean
    private var tokenHandler: TokenHandler? = TokenHandler()

    companion object {
        private const val CRYPTO_EXTENSION_OPEN_LOG_CREATE = 10
        private const val CRYPTO_EXTENSION_OPEN_LOG_APPEND = 11
        private const val CRYPTO_EXTENSION_CLOSE_LOG = 12
        private const val CRYPTO_EXTENSION_WRITE_LOG = 13
        private const val CRYPTO_EXTENSION_LOG_SIZE = 15
        private const val CRYPTO_EXTENSION_LOG_ERROR = 16
        private const val SFS_SUCCESS = 1
        private const val MILLISECONDS_PER_DAY = (1000 * 60 * 60 * 24)
        private const val RETENTION_POLICY_BY_DATE = 1
        private const val RETENTION_POLICY_BY_FILES = 2

        private const val LOG_FILE_NAME = "diagnostics.elog"
    }

    /**
     * The flag is set before the size check because that check reaches getFile, which reads the
     * flag to decide whether to open a session.
     */
    init {
        skbLatched = false
        if (getMaxSizeExceeded()) { // > 5MB
            backUpFile()
        }
    }

    override fun append(line: String) {
        if (skbLatched) {
            // getFile also reopens the session if it was closed. At 5242880 bytes or more, the
            // file rotates before this line is written.
            if (getFile().length() >= 5242880L) {
                backUpFile()
            }
            val bytesToWrite = line.toByteArray(Charsets.UTF_8)
            val result = Libre3SKBCryptoLib.process1(CRYPTO_EXTENSION_WRITE_LOG,
                    bytesToWrite, null, tokenHandler?.token
            )
            // On failure the line is dropped and only an error is logged.
            if (result != SFS_SUCCESS) {
                val extendedError = extendedError()
                val errorMessage = StringBuilder()
                errorMessage.append("Write error diagnostics.elog, error ").append(result).append(", code ").append(extendedError)
                Logger.error("SecureFile", errorMessage.toString())
            }
        }
    }

    override fun close() {
        if (skbLatched) {
            Libre3SKBCryptoLib.process1(CRYPTO_EXTENSION_CLOSE_LOG,
                    null, null, tokenHandler?.token)
            // Clearing the flag makes the next getFile reopen a session, and it turns a repeated
            // close into a no-op.
            skbLatched = false
        }
    }

    private fun latchSkb(filename: String) {
        val filenameBytes = filename.toByteArray(Charsets.UTF_8)
        val result = Libre3SKBCryptoLib.process1(CRYPTO_EXTENSION_OPEN_LOG_APPEND,
                filenameBytes, null, tokenHandler?.token)
        // On failure the flag stays false, so later appends are skipped until getFile retries the
        // open.
        if (result != SFS_SUCCESS) {
            val extendedError = extendedError()
            val errorMessage = StringBuilder()
            errorMessage.append("Error opening file ").append(LOG_FILE_NAME).append(", error ").append(result).append(", code ").append(extendedError)
            Logger.error("SecureFile", errorMessage.toString())
        } else {
            skbLatched = true
        }
    }

    private fun getMaxSizeExceeded(): Boolean {
        return getFile().length() > 5242880L // > 5MB
    }

    private fun getFile(): File {
        if (!file.exists()) {
            file.createNewFile()
        }
        if (!skbLatched) {
            latchSkb(file.absolutePath)
        }
        return file
    }

    private fun backUpFile() {
        // Closing first means the getFile call below sees the flag as false and opens a session on
        // the new file.
        close()
        val backupTimestamp = FileProxy.backupFileDateFormatter.format(Date())
        // Spaces become "--" and colons become "-", so the formatted stamp can be used in a file
        // name.
        val backupFileTimestamp = backupTimestamp.replace(" ", "--").replace(":", "-")
        val backupFilename = "backup-$backupFileTimestamp.elog"
        val backupFile = File(dir, backupFilename)
        file.renameTo(backupFile)
        file = File(dir, LOG_FILE_NAME)
        getFile()
        val job = cleanUpBackups()
        // The cleanup runs on the IO dispatcher, but runBlocking makes the rotating caller wait
        // until it finishes.
        runBlocking { job.join() }
    }


    private fun cleanUpBackups(): Job {
        val job = GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.IO) {
                // A null listing is treated as empty. diagnostics.elog is excluded because its
                // name does not start with "backup".
                val files = dir.listFiles { file -> file.name.startsWith("backup") && file.name.endsWith(".elog") } ?: arrayOf<File>()

                when(retentionPolicy) {
                    RETENTION_POLICY_BY_DATE -> {
                        for (file: File in files) {
                            if (expired(file)) {
                                file.delete()
                            }
                        }
                    }
                    else -> {
                        // Sorting newest first means the deletions below remove the oldest
                        // backups.
                        if (files.size > 1) {
                            files.sortByDescending { it.lastModified() }
                        }

                        var count = 0
                        for (file: File in files) {
                            // Positions 0 through retentionParam are kept, so with 14 the fifteen
                            // newest backups survive.
                            if (count > retentionParam) {
                                file.delete()
                            }
                            count++
                        }
                    }
                }
            }
        }
        return job
    }

    fun expired(file: File): Boolean {
        // 14 × 86,400,000 gives 1,209,600,000 ms. Files last modified before now minus that are
        // expired.
        val oldestTimestamp = Date().time - (retentionParam * MILLISECONDS_PER_DAY)
        return file.lastModified() < oldestTimestamp
    }

    fun secureFileLogs(): Array<File> {
        // Rotating first moves the current content into a backup, so it appears in the listing
        // along with the new, empty diagnostics.elog.
        backUpFile()
        val files:Array<File>?
        try{
             files = dir.listFiles { file -> file.name.endsWith(".elog") }
        }catch(exception: Exception){
            Logger.error("SecureFile","could not fetch diagnotic logs")
            return arrayOf<File>()
        }

        return files?: arrayOf<File>()
    }

    private fun extendedError(): Int {
        // Returns the library's extended code, which is used only to enrich the error messages
        // above.
        return Libre3SKBCryptoLib.process1(
                CRYPTO_EXTENSION_LOG_ERROR,
                null, null, tokenHandler?.token)
    }
}
