package com.renlalio.trident.app.frameworks.eventbus

import android.os.Handler
import android.os.Looper
import com.renlalio.trident.app.frameworks.utils.Logger
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

/**
 * Delivers each event sent to the handlers registered for its class (or a superclass), under a
 * receiver id. A handler registered with onMainThread runs on the main thread; the others run on
 * the sender's thread.
 */
open class RxEventBus {
    private val subject = PublishSubject.create<Any>().toSerialized()
    private val receivers = ConcurrentHashMap<String, ConcurrentHashMap<Class<*>, Disposable>>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun <T> register(receiverId: String, eventClass: Class<T>, onMainThread: Boolean, handler: (T) -> Unit) {
        val subscription = subject.filter { eventClass.isInstance(it) }.subscribe { event ->
            @Suppress("UNCHECKED_CAST")
            val deliver = { runCatching { handler(event as T) }.onFailure { Logger.error(receiverId, "event handler failed", it) } }
            if (onMainThread && Looper.myLooper() != Looper.getMainLooper()) mainHandler.post { deliver() } else deliver()
        }
        receivers.getOrPut(receiverId) { ConcurrentHashMap() }.put(eventClass, subscription)?.dispose()
    }

    fun send(event: Any?) {
        if (event != null) subject.onNext(event)
    }

    fun sendEvent(event: Any?) = send(event)

    fun unRegister(receiverId: String) {
        receivers.remove(receiverId)?.values?.forEach { it.dispose() }
    }

    fun unRegister(receiverId: String, eventClass: Class<*>) {
        receivers[receiverId]?.remove(eventClass)?.dispose()
    }

    fun isReceiverRegistered(receiverId: String): Boolean = receivers[receiverId]?.isNotEmpty() == true

    companion object {
        // One bus: EventBus.getInstance() and this are the same object, so events sent on either reach handlers registered on either.
        @JvmStatic
        fun getInstance(): RxEventBus = EventBus.getInstance()
    }
}
