/*
 * Supplies a fixed debug log message naming the patch bootstrap check when invoked.
 */
package com.renlalio.trident.app.activities

object DbgCheckPatchBootstrapLog : () -> String? {
    override fun invoke(): String? {
        return "TridentMainActivity processTridentMainActivityEvent checkPatchBootstrap"
    }
}
