/*
 * For each audio change, rechecks alarm availability and waits for that check's job before taking
 * the next value.
 */
package com.renlalio.trident.app.core.alarms

import com.renlalio.trident.app.core.alarms.model.PostNotificationRule
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking

internal class VolumeChangeCollector(
    private val viewModel: TridentMainViewModel
) : FlowCollector<Boolean> {

    /**
     * The emitted Boolean is ignored; every emission triggers a check.
     */
    override suspend fun emit(value: Boolean) {
        val job = viewModel.checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck)
        // runBlocking blocks the collecting thread until the check finishes.
        runBlocking {
            job.join()
        }
    }
}
