package telemetry

/** One named value sent along with a telemetry event. */
data class TelemetryParam(val key: String, val value: String)
