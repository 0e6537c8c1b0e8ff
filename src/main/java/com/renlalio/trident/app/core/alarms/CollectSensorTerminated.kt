/*
 * Feeds the view model's sensor-terminated flow into a SensorTerminatedCollector, suspending until
 * the flow ends or the coroutine is cancelled.
 */
package com.renlalio.trident.app.core.alarms

internal suspend fun collectSensorTerminated(viewModel: TridentMainViewModel) {
        viewModel.dbListener.observeSensorTerminated().collect(
            SensorTerminatedCollector(viewModel)
        )
    }
