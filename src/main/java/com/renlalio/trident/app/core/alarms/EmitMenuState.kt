/*
 * Emits a UiEvent into a shared flow; emit may suspend when the flow's buffer is full, depending
 * on how the flow is configured.
 */
package com.renlalio.trident.app.core.alarms

import com.renlalio.trident.app.ui.common.UiEvent
import kotlinx.coroutines.flow.MutableSharedFlow

private suspend fun emitMenuState(flow: MutableSharedFlow<UiEvent>, menuState: UiEvent) {
        flow.emit(menuState)
    }
