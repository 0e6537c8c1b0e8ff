/*
 * Collects the repository's response status flow into a ServerStatusCollector, logging upstream
 * errors instead of rethrowing them.
 */
package com.renlalio.trident.app.core.alarms

import com.renlalio.trident.app.repository.ServerBaseRepository
import kotlinx.coroutines.flow.catch

internal suspend fun TridentMainViewModel.trackServerStatusFlow() {
    // After an upstream error the flow completes, so status collection stops.
    ServerBaseRepository.getResponseStatus().catch { e ->
        LOG.trace { "ServerBaseRepository trackServerStatus ERROR ${e.message}" }
        ServerBaseRepository.logError(e as Exception)
    }.collect(ServerStatusCollector(this))
}
