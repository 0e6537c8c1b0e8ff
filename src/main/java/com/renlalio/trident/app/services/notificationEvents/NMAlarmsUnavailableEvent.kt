package com.renlalio.trident.app.services.notificationEvents

import com.renlalio.trident.app.frameworks.eventbus.Event

/**
 * Asks the notifications manager to post the alarms-unavailable notification. auDndHasBeenFixed
 * is true when it is re-posted because Do Not Disturb was just turned off.
 */
class NMAlarmsUnavailableEvent(
    val title: String,
    val msg: String,
    val type: NMCategoryType,
    val eventId: Int,
    val auDndHasBeenFixed: Boolean
) : Event()
