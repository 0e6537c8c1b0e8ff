package com.renlalio.trident.app.startup

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llbaejwufq.Loader

/**
 * Wraps source. Because collect is native, how source values reach the collector is decided there.
 */
class StartupTransformFlow(val source: Flow<Any?>) : Flow<Any?> {
    external override suspend fun collect(collector: FlowCollector<Any?>)

    companion object {
        init {
            Loader.l(-1309181129)
        }
    }
}
