/*
 * Lambda object that returns a constant log line for the main activity's onResume.
 */
package com.renlalio.trident.app.activities

internal object OnResumeLogMessage : () -> String {
    override fun invoke(): String {
        return "TridentMainActivity onResume"
    }
}
