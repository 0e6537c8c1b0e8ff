package clients

import telemetry.TelemetryParam

/** A client that records screens shown and events with their parameters. */
interface EventClient : AnalyticsClient {
    fun trackScreen(name: String)
    fun trackEvent(name: String, vararg params: TelemetryParam)
}
