package clients

import android.content.Context

/** Something that reports telemetry to one endpoint; every client is set up with the app context first. */
interface AnalyticsClient {
    fun initialize(context: Context)
}
