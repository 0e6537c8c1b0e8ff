package com.renlalio.trident.app.core.alarms

/**
 * A () -> String, so it can be passed where a lazily built message is expected.
 */
internal object PatchBootstrapEventMessage : () -> String {
    override fun invoke(): String = "TridentMainViewModel checkPatchBootstrapEvent"
}
