/*
 * Detaches an observer from a LiveEvent, drops its job entry and calls onObserverRemoved. A
 * wrapper is removed directly. A raw observer is found by scanning the wrappers, and the scan
 * stops at the first match.
 */
package com.renlalio.trident.app.ui.common

import androidx.lifecycle.Observer

internal fun <T> LiveEvent<T>.removeObserverJobCoroutine(
    observer: Observer<in T>
) {
    if (observer is LiveEvent<*>.LiveEventObserverWrapper &&
        observers.remove(observer)
    ) {
        jobs.remove(observer.observer)
        onObserverRemoved(observer)

        return
    }

    // Iterate over the set and remove the observer if found
    val iterator = observers.iterator()

    while (iterator.hasNext()) {
        val wrapper = iterator.next()

        if (wrapper.observer == observer) {
            iterator.remove()
            jobs.remove(observer)

            onObserverRemoved(wrapper)

            break
        }
    }
}
