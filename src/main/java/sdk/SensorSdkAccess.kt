package sdk

/** Whether the app may use the sensor SDK; switched off while the account's data is wiped. */
object SensorSdkAccess {
    @Volatile
    private var allowed = true

    fun setAllowed(allowed: Boolean) {
        this.allowed = allowed
    }
}
