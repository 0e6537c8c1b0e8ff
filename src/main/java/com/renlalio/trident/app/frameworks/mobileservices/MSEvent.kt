/*
 * Base of the events the mobile (sensor) services send: sensor activation, readings, errors and the
 * state of the link.
 */
package com.renlalio.trident.app.frameworks.mobileservices

import com.renlalio.trident.app.frameworks.eventbus.Event

open class MSEvent : Event()
