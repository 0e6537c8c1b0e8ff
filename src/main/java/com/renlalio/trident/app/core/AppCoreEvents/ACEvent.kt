/*
 * Base event type: toString returns the runtime class's simple name, while debugDescription
 * defaults to its fully qualified name, which subclasses override.
 */
package com.renlalio.trident.app.core.AppCoreEvents

import com.renlalio.trident.app.frameworks.eventbus.Event

/**
 * AC Event
 *
 * Base AC Event
 *
 */
open class ACEvent : Event() {
    open var debugDescription = this.javaClass.name
    override fun toString() : String {return this.javaClass.simpleName}

    companion object  {
        const val EVENT_ID = "ACEVENT"
    }
}
