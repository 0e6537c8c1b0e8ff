package com.renlalio.trident.app.ui.common

/**
 * One-time event used by the activity event flow and the sensor screens; handled like [Event].
 */
class Event2<out T>(content: T) : Event<T>(content)
