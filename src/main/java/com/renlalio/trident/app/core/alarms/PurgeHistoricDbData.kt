/*
 * Waits briefly, then asks DataRetentionManager to purge older records for six entity kinds in
 * turn, from glucose readings to errors.
 */
package com.renlalio.trident.app.core.alarms

import com.renlalio.trident.app.database.managers.DataRetentionManager
import com.renlalio.trident.app.startup.Bootstrapper
import kotlinx.coroutines.delay

internal suspend fun TridentMainViewModel.purgeHistoricDbData() {
    // delay takes milliseconds, so this waits 10 ms while a sensor is active and 2 ms otherwise.
    delay(if (Bootstrapper.isSensorActiveNow()) 10L else 2L)
    DataRetentionManager.purgeOlderRecords(DataRetentionManager.EntityEvent.GlucoseReadingEntityEvent)
    TAG
    DataRetentionManager.purgeOlderRecords(DataRetentionManager.EntityEvent.NotesEntityEvent)
    DataRetentionManager.purgeOlderRecords(DataRetentionManager.EntityEvent.AppEntityEvent)
    DataRetentionManager.purgeOlderRecords(DataRetentionManager.EntityEvent.SensorEntityEvent)
    DataRetentionManager.purgeOlderRecords(DataRetentionManager.EntityEvent.AlarmDetailsEntityEvent)
    DataRetentionManager.purgeOlderRecords(DataRetentionManager.EntityEvent.ErrorEntityEvent)
}
