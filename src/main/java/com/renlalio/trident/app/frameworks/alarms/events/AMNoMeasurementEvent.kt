/*
 * No reading arrived when one was due (signal loss). notifyTime is when the engine noticed; type is
 * the engine's notification type for it.
 */
package com.renlalio.trident.app.frameworks.alarms.events

import java.util.Date

class AMNoMeasurementEvent(val notifyTime: Date, val type: Int) : AMEvent()
