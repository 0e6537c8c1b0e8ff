/*
 * Lambda object that returns a constant log line for the main activity's onCreate.
 */
package com.renlalio.trident.app.activities

internal object OnCreateLogMessage : () -> String {
    override fun invoke(): String {
        return "TridentMainActivity onCreate"
    }
}
