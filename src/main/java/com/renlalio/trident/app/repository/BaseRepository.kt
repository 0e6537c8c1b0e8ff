/*
 * Base class for repositories that supplies the Default coroutine dispatcher, one shared EventBus
 * reference, error logging to both the stack trace and analytics, and event-bus unregistration.
 */
package com.renlalio.trident.app.repository

import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.services.ServiceDirectory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

abstract class BaseRepository {
    val dispatcher: CoroutineDispatcher
        get() = Dispatchers.Default
    val bus: EventBus = EventBus.getInstance()
    val eventBus: EventBus
        get() = bus

    fun logError(exception: Exception) {
        exception.printStackTrace()
        ServiceDirectory.INSTANCE.analyticsManager.event(ThrowableWrapper(exception).toString())
    }

    fun unsubscribeFromEventBus(receiverId: String, eventType: Class<*>? = null) {
        // A null eventType selects the single-argument unRegister overload; otherwise the overload
        // that also takes the event type is used.
        if (eventType == null) eventBus.unRegister(receiverId) else eventBus.unRegister(receiverId, eventType)
    }
}
