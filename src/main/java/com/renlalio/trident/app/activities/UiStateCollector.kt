/*
 * Passes each UiEvent from a flow to the activity's handleUiEvent, so the activity can use this
 * object as the collector.
 */
package com.renlalio.trident.app.activities

import com.renlalio.trident.app.ui.common.UiEvent
import kotlinx.coroutines.flow.FlowCollector

class UiStateCollector(
    private val activity: TridentMainActivity
) : FlowCollector<UiEvent> {
    override suspend fun emit(value: UiEvent) {
        activity.handleUiEvent(value)
    }
}
