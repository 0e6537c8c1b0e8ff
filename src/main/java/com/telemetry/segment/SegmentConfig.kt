package com.telemetry.segment

/**
 * How the Segment-backed telemetry client is set up: the id events are sent under until a user is
 * known, the lifecycle / deep-link / lifecycle-observer switches, how many events are queued and
 * how many seconds pass before a flush, and the source's write key.
 */
data class SegmentConfig(
    val anonymousId: String,
    val trackApplicationLifecycleEvents: Boolean,
    val trackDeepLinks: Boolean,
    val useLifecycleObserver: Boolean,
    val flushAt: Int,
    val flushIntervalSeconds: Int,
    val writeKey: String
)
