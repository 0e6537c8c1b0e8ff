/*
 * Fans each telemetry call out, in list order, to every client in the list that implements the
 * matching capability interface. User ids and properties go to UserClient, screens and events go
 * to EventClient, flushing goes to FlushableClient, and initialization goes to all clients. A
 * client that implements several interfaces receives each kind of call.
 */
package app.analytics

import android.content.Context

import clients.AnalyticsClient
import clients.EventClient
import clients.FlushableClient
import clients.UserClient

import telemetry.TelemetryParam
import telemetry.TelemetryProperty

/**
 * Client for reporting telemetry to some endpoint
 */
class TelemetryClient(private val clients: List<AnalyticsClient>) {
    /**
     * Set the userId for all user clients
      */
    fun setUserId(userId: String) {
        // An exception thrown by one client propagates at once and skips the clients after it in
        // the list; an empty list makes every method a no-op.
        clients.filterIsInstance<UserClient>().forEach { client ->
            client.setUserId(userId)
        }
    }

    /**
     * Initialize all the clients
      */
    fun initClients(context: Context) {
        clients.forEach { client ->
            client.initialize(context)
        }
    }

    /**
     * Track a screen event
     * @param name The screen name
     */
    fun trackScreen(name: String) {
        clients.filterIsInstance<EventClient>().forEach { client ->
            client.trackScreen(name)
        }
    }

    /**
     * Track an event
     * @param name The event name
     * @param properties The properties that should be tracked along the event
     */
    fun trackEvent(name: String, properties: List<TelemetryParam> = emptyList()) {
        clients.filterIsInstance<EventClient>().forEach { client ->
            client.trackEvent(name, *properties.toTypedArray())
        }
    }

    /**
     * Flush the events in the right clients
     */
    fun flushClients() {
        clients.filterIsInstance<FlushableClient>().forEach { client ->
            client.flush()
        }
    }

    /**
     * Set the user property for the right clients
     * @param property The property to set
     */
    fun setUserProperty(property: TelemetryProperty) {
        clients.filterIsInstance<UserClient>().forEach { client ->
            client.setUserProperty(property)
        }
    }
}
