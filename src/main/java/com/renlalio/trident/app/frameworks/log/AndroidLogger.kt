package com.renlalio.trident.app.frameworks.log

/** Where Logger's lines go. */
interface AndroidLogger {
    fun log(level: LoggerLevel, tag: String, message: String, e: Throwable?)
}

enum class LoggerLevel { Verbose, Debug, Info, Warn, Error }
