package com.renlalio.trident.app.frameworks.eventbus

/**
 * Base of everything sent on the event buses.
 */
open class Event
