/*
 * Forwards each integer server status emitted by a flow to the view model.
 */
package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.flow.FlowCollector

internal class ServerStatusCollector(
    private val viewModel: TridentMainViewModel
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        LOG.trace {"TridentMainViewModel trackServerStatus serverResponseChannel received status $value"}

        // Called once per status, in the order the flow emits them.
        viewModel.sensorTransitionServerStatus(value)
    }
}
