/*
 * Logs each uncaught throwable through EmergencyLogger, then passes it on to the handler it wraps,
 * if there is one.
 */
package com.renlalio.trident.app

import android.content.Context
import com.renlalio.trident.app.frameworks.log.EmergencyLogger

class CrashHandler(
        private val base: Thread.UncaughtExceptionHandler?,
        private val context: Context
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            EmergencyLogger(false, context).log("uncaught", "fatal error", e)
            base?.uncaughtException(t, e)
        } catch (ignore: Throwable) {
            // If logging or delegating throws, the process ends with status 0.
            Runtime.getRuntime().exit(0)
        }
    }
}
