package com.renlalio.trident.app.startup

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps downstream and lets only a Ready system state reach it.
 */
class StartupFilterCollector<T>(val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value is SplashViewModel.SystemState.Ready) downstream.emit(value)
    }
}
