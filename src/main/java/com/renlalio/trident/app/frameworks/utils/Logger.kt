package com.renlalio.trident.app.frameworks.utils

import com.renlalio.trident.app.frameworks.log.AndroidLogger
import com.renlalio.trident.app.frameworks.log.LoggerLevel

/**
 * The app's log: hands each line to the loggers set at start-up (logcat and the log file).
 */
object Logger {
    @Volatile
    private var loggers: List<AndroidLogger> = emptyList()

    @JvmStatic
    fun setLoggers(vararg loggers: AndroidLogger) {
        this.loggers = loggers.toList()
    }

    private fun log(level: LoggerLevel, tag: String?, message: String?, e: Throwable? = null) =
        loggers.forEach { it.log(level, tag ?: "", message ?: "", e) }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String?, message: String?, e: Throwable? = null) = log(LoggerLevel.Error, tag, message, e)

    @JvmStatic
    fun warn(message: String?, e: Throwable?) = log(LoggerLevel.Warn, "", message, e)

    @JvmStatic
    fun info(tag: String?, message: String?) = log(LoggerLevel.Info, tag, message)

    @JvmStatic
    fun debug(tag: String?, message: String?) = log(LoggerLevel.Debug, tag, message)

    fun debug(message: () -> String) = log(LoggerLevel.Debug, "", message())

    fun error(message: () -> String) = log(LoggerLevel.Error, "", message())

    fun trace(message: () -> String) = log(LoggerLevel.Verbose, "", message())

    /** Diagnostic lines that support asks for go to the log at info level. */
    @JvmStatic
    fun diagnoseLog(tag: String?, message: String?) = info(tag, message)
}
