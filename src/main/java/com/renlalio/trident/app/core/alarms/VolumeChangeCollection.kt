package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.flow.asSharedFlow

// Collects audio changes and re-checks alarm availability for each one.
internal suspend fun TridentMainViewModel.collectVolumeChanges() {
    // A shared flow's collect never returns normally; only cancellation ends it.
    audioChangeFlow.asSharedFlow().collect(VolumeChangeCollector(this))
}
