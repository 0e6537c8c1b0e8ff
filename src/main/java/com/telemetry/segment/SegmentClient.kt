package com.telemetry.segment

import android.content.Context
import clients.EventClient
import clients.FlushableClient
import clients.UserClient
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.Configuration
import com.segment.analytics.kotlin.core.platform.Plugin
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import telemetry.TelemetryParam
import telemetry.TelemetryProperty

/**
 * Sends telemetry through Segment's analytics-kotlin library as set up by a [SegmentConfig].
 * Segment can deliver nothing without a write key, so with a blank key no Segment instance is made
 * and every call is a no-op.
 */
class SegmentClient(val config: SegmentConfig) : EventClient, UserClient, FlushableClient {

    /** The Segment instance, once initialize() made one. */
    private var analytics: Analytics? = null

    /**
     * The user properties set so far; Segment's identify replaces the traits as a whole. Each
     * identify gets a copy, since Segment serializes the traits on its own thread.
     */
    private val traits = LinkedHashMap<String, JsonElement>()

    override fun initialize(context: Context) {
        if (analytics != null || config.writeKey.isBlank()) return
        val configuration = Configuration(
            writeKey = config.writeKey,
            application = context,
            trackApplicationLifecycleEvents = config.trackApplicationLifecycleEvents,
            trackDeepLinks = config.trackDeepLinks,
            useLifecycleObserver = config.useLifecycleObserver,
            flushAt = config.flushAt,
            flushInterval = config.flushIntervalSeconds
        )
        analytics = Analytics(configuration).also { it.add(AnonymousIdPlugin(config.anonymousId)) }
    }

    override fun setUserId(userId: String) {
        analytics?.identify(userId, JsonObject(traits.toMap()))
    }

    override fun setUserProperty(property: TelemetryProperty) {
        traits[property.name] = property.value?.let { JsonPrimitive(it) } ?: JsonNull
        analytics?.identify(JsonObject(traits.toMap()))
    }

    override fun trackScreen(name: String) {
        analytics?.screen(name)
    }

    override fun trackEvent(name: String, vararg params: TelemetryParam) {
        analytics?.track(name, JsonObject(params.associate { it.key to JsonPrimitive(it.value) }))
    }

    override fun flush() {
        analytics?.flush()
    }

    /** Sends every event under the app's own install id instead of one Segment makes up. */
    private class AnonymousIdPlugin(private val anonymousId: String) : Plugin {
        override val type = Plugin.Type.Enrichment
        override lateinit var analytics: Analytics

        override fun execute(event: BaseEvent): BaseEvent? {
            if (anonymousId.isNotEmpty()) event.anonymousId = anonymousId
            return event
        }
    }
}
