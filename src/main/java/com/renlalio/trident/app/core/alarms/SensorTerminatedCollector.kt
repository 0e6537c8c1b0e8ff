/*
 * For each sensor-terminated value, runs the alarm-unavailable check and waits for it to finish,
 * then posts the value as an Event2 to the view model's LiveData.
 */
package com.renlalio.trident.app.core.alarms

import com.renlalio.trident.app.core.alarms.model.PostNotificationRule
import com.renlalio.trident.app.ui.common.Event2
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking

internal class SensorTerminatedCollector(
    private val viewModel: TridentMainViewModel
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // With no active observers, the value is dropped and no check runs.
        if (viewModel._sensorTerminatedLiveData.hasActiveObservers()) {
            val job = viewModel.checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck)
            // Blocks this thread until the check ends, so the post always follows it.
            runBlocking { job.join() }
            viewModel._sensorTerminatedLiveData.postValue(Event2(value))
        }
    }
}
