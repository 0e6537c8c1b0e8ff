/*
 * Forwards every wrapped main-activity event it receives from a flow straight to the activity's
 * processTridentMainActivityEvent, so the activity can hand this object to collect().
 */
package com.renlalio.trident.app.activities

import com.renlalio.trident.app.core.alarms.TridentMainViewModel
import com.renlalio.trident.app.ui.common.Event
import kotlinx.coroutines.flow.FlowCollector

class ActivityEventCollector(
    private val activity: TridentMainActivity
) : FlowCollector<Event<TridentMainViewModel.TridentMainActivityEvent>> {
    override suspend fun emit(value: Event<TridentMainViewModel.TridentMainActivityEvent>) {
        activity.processTridentMainActivityEvent(value)
    }
}
