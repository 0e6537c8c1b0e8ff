/*
 * Supplies the fixed log line for the main activity's patch bootstrap check.
 */
package com.renlalio.trident.app.activities

internal object CheckPatchBootstrapLog : () -> String {
    override fun invoke(): String {
        return "TridentMainActivity checkPatchBootstrap"
    }
}
