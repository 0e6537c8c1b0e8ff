package telemetry

/** A property of the user (a trait); a null value clears it. */
data class TelemetryProperty(val name: String, val value: String?)
