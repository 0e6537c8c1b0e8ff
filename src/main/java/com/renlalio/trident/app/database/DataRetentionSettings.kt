/*
 * Run-time state of the local data retention, which deletes stored records older than the
 * DataRetention setting (in days). A retention pass is switched on at start-up and switched off
 * again by the purge once no glucose reading is older than the cutoff, so later readings do not
 * repeat an empty pass.
 */
package com.renlalio.trident.app.database

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.managers.DataRetentionManager
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import kotlinx.coroutines.delay
import java.util.Date

object DataRetentionSettings {

    /** Field every retention query orders, or picks distinct rows, by; all stored entities have it. */
    private const val RECORD_ORDER_FIELD = "id"

    @Volatile
    private var retentionEnabled = false

    /**
     * Milliseconds between screen refreshes: 5000 while a sensor is active and 10000 otherwise, as
     * the last resumed screen set it.
     */
    @Volatile
    var refreshInterval: Long = 10000L
        private set

    val distinctField: String = RECORD_ORDER_FIELD

    fun sortOrder(): String = RECORD_ORDER_FIELD

    fun getRetentionCutoff(): String = RECORD_ORDER_FIELD

    fun setEnabled(enabled: Boolean) {
        retentionEnabled = enabled
    }

    fun setRetentionEnabled(enabled: Boolean) = setEnabled(enabled)

    fun isRetentionEnabled(): Boolean = retentionEnabled

    /**
     * Ends the running retention pass; increase = true keeps a pass pending for the next reading
     * instead.
     */
    fun reset(increase: Boolean) = setEnabled(increase)

    /**
     * True when the DataRetention setting is a positive whole number of days, the only values the
     * age-based purge can use.
     */
    fun isPurgeEnabled(): Boolean {
        val days = AppConfig
            .retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.DataRetention.toString())
            ?.toString()
            ?.toIntOrNull()
        return days != null && days > 0
    }

    /** Deletes glucose readings older than the retention period when the setting allows it. */
    fun applyRetentionPolicy() {
        if (!isPurgeEnabled()) return
        DataRetentionManager.purgeOlderRecords(DataRetentionManager.EntityEvent.GlucoseReadingEntityEvent)
    }

    fun setRefreshInterval(intervalMillis: Long) {
        refreshInterval = intervalMillis
    }

    suspend fun waitMillis(millis: Long) = delay(millis)

    fun getInstance(): DataRetentionSettings = this

    /** Historic readings between the two instants, or with currentOnly the current (scan) readings. */
    fun getReadingsBetween(from: Date, to: Date, currentOnly: Boolean = false): List<GlucoseReadingEntity> =
        if (currentOnly) GlucoseReadingManager.getCurrentReadingsInRange(from, to)
        else GlucoseReadingManager.getReadingsBetween(from, to)

    /** The latest reading at or before the instant. */
    fun getReadingBefore(date: Date): GlucoseReadingEntity? =
        GlucoseReadingManager.getAllReadings().filter { it.timestampUTC <= date }.maxByOrNull { it.timestampUTC }

    /** The reading taken in the same minute as the instant. */
    fun getReadingAt(date: Date): GlucoseReadingEntity? =
        GlucoseReadingManager.getAllReadings().firstOrNull { it.timestampUTC.time / 60000 == date.time / 60000 }
}
