/*
 * Base of the events the alarm engine sends: sensor warm-up and wear-time changes, alarm
 * notifications and resets, missing readings.
 */
package com.renlalio.trident.app.frameworks.alarms.events

import com.renlalio.trident.app.frameworks.eventbus.Event

open class AMEvent : Event()
