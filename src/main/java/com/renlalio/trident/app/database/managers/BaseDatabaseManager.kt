/*
 * Base for the database managers, giving them a cached masked-mode flag and a wrapper that turns
 * exceptions into a false result.
 */
package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.core.appConfig.AppConfig

open class BaseDatabaseManager() {

    private val maskedMode: Boolean by lazy {
        // Read once on first access; a missing or non-String value gives false, and "true" in any
        // case gives true.
        AppConfig.retrieveConfigurationForKey("MaskedMode")?.let { value -> value as? String }?.toBoolean() ?: false
    }

    fun isMaskedMode(): Boolean {
        return maskedMode
    }

    /**
     * Returns true only if functionCall finishes; any Exception is printed and gives false.
     */
    fun runSafely(functionCall: () -> Unit): Boolean {
        var result = false

        try {
            functionCall()
            result = true
        } catch(exp: Exception) {
            exp.printStackTrace()
            result = false
        }

        return result
    }
}
