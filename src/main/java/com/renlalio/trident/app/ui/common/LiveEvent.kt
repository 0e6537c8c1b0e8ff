package com.renlalio.trident.app.ui.common

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * LiveData that hands each value set after an observer was added to that observer once. A value
 * is not re-delivered when an observer becomes active again or a new observer is added.
 */
open class LiveEvent<T> : MutableLiveData<T>() {

    internal val observers = mutableSetOf<LiveEventObserverWrapper>()
    internal val jobs = mutableMapOf<Observer<in T>, Job>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val wrapper = LiveEventObserverWrapper(observer)
        observers.add(wrapper)
        val job = scope.launch(start = CoroutineStart.LAZY) { super.observe(owner, wrapper) }
        jobs[observer] = job
        job.observeStartCoroutine()
    }

    override fun observeForever(observer: Observer<in T>) {
        val wrapper = LiveEventObserverWrapper(observer)
        observers.add(wrapper)
        val job = scope.launch(start = CoroutineStart.LAZY) { super.observeForever(wrapper) }
        jobs[observer] = job
        job.observeForeverStartCoroutine()
    }

    override fun removeObserver(observer: Observer<in T>) {
        scope.launch(start = CoroutineStart.LAZY) { removeObserverJobCoroutine(observer) }
            .removeObserverStartCoroutine()
    }

    override fun setValue(value: T?) {
        scope.launch(start = CoroutineStart.LAZY) {
            observers.forEach { it.newValue() }
            super.setValue(value)
        }.setValueStartCoroutine()
    }

    internal fun onObserverRemoved(observer: Observer<in T>) {
        super.removeObserver(observer)
    }

    inner class LiveEventObserverWrapper(val observer: Observer<in T>) : Observer<T> {
        private var pending = false

        override fun onChanged(value: T) {
            if (pending) {
                pending = false
                observer.onChanged(value)
            }
        }

        fun newValue() {
            pending = true
        }
    }
}
