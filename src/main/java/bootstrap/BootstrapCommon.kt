package bootstrap

/** Start-up facts shared across the app. */
object BootstrapCommon {
    /** True when this run is the app's first start after installation. */
    @JvmField
    var sStartedFirstTime: Boolean = false
}
