package com.renlalio.trident.app.startup

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps source. Only the states that StartupFilterCollector lets through reach the collector.
 */
class StartupTransformFlow(val source: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(StartupFilterCollector(collector))
    }
}
