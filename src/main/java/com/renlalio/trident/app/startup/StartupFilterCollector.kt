package com.renlalio.trident.app.startup

import kotlinx.coroutines.flow.FlowCollector
import llbaejwufq.Loader

/**
 * Wraps downstream. Because emit is native, what reaches downstream is decided there.
 */
class StartupFilterCollector<T>(val downstream: FlowCollector<T>) : FlowCollector<T> {
    external override suspend fun emit(value: T)

    companion object {
        init {
            Loader.l(1706080925)
        }
    }
}
