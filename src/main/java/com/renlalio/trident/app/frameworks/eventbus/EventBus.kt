package com.renlalio.trident.app.frameworks.eventbus

/**
 * The app's general event bus, apart from RxEventBus: the same delivery under the names its
 * callers use.
 */
class EventBus : RxEventBus() {

    fun <T> registerEvent(receiverId: String, eventClass: Class<T>, onMainThread: Boolean, handler: (T) -> Unit) =
        register(receiverId, eventClass, onMainThread, handler)

    fun unRegisterReceiver(receiverId: String) = unRegister(receiverId)

    companion object {
        private val instance = EventBus()

        @JvmStatic
        fun getInstance(): EventBus = instance
    }
}
