package clients

import telemetry.TelemetryProperty

/** A client that records who the user is and the user's properties. */
interface UserClient : AnalyticsClient {
    fun setUserId(userId: String)
    fun setUserProperty(property: TelemetryProperty)
}
