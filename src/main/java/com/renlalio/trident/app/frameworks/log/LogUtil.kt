/*
 * Shared formatting helpers: a timestamp-and-tag prefix, a message followed by an optional stack
 * trace, and a mapping from LoggerLevel to logcat priorities.
 */
package com.renlalio.trident.app.frameworks.log

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogUtil {
    /**
     * SimpleDateFormat is not thread-safe, so every use is synchronized on this instance.
     */
    private val logMessageDateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZZZZZ", Locale.US)

    fun formatDateAndTag(tag: String): String {
        val formattedDate = synchronized(logMessageDateFormatter) { logMessageDateFormatter.format(Date()) }
        return "$formattedDate ->  $tag"
    }

    fun formatMessage(message: String, e: Throwable?): String {
        // With no throwable, formatMessage("x", null) gives "x\n"; with one, the trace follows
        // plus an extra newline.
        val stackTraceString = if (e == null) "" else getStackTraceString(e) + "\n"

        return message + "\n" + stackTraceString
    }

    /**
     * Returns the stack trace of the given throwable as a string.
     */
    fun getStackTraceString(throwable: Throwable): String {
        val sw = StringWriter()
        // Autoflush is off, so the explicit flush is needed before reading the buffer.
        val pw = PrintWriter(sw, false)
        throwable.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    /**
     * Convert a LoggerLevel to an Android Log priority
     */
    fun loggerLevelToAndroidLogPriority(loggerLevel: LoggerLevel) : Int {
        // With no else branch, this compiles only while these five cases cover every LoggerLevel.
        return when (loggerLevel) {
            LoggerLevel.Verbose     -> Log.VERBOSE
            LoggerLevel.Debug       -> Log.DEBUG
            LoggerLevel.Info        -> Log.INFO
            LoggerLevel.Warn        -> Log.WARN
            LoggerLevel.Error       -> Log.ERROR
        }
    }
}
