package com.renlalio.trident.app.util

import com.renlalio.trident.app.database.RealmDatabaseConfig
import com.renlalio.trident.app.database.managers.AlarmDetailManager
import com.renlalio.trident.app.database.managers.AlarmType
import com.renlalio.trident.app.entities.BleEventType
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType
import com.renlalio.trident.app.upload.libreView.LVDataUploadEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.invoke
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object RealtimeReadingEventUtil {
    /**
     * Only the bit for the given type counts: flag 5 (1 + 4) enables LOW_GLUCOSE and
     * FIX_LOW_GLUCOSE but not HIGH_GLUCOSE. SENSOR_ENDED and null are never enabled.
     */
    private fun isNotificationEnabled(notificationType: GlucoseNotificationType?, flag: Int): Boolean {
        // 1: Low, 2: High, 4: Fixed Low Reading, 8: Signal Loss
        var isEnabled = false
        when (notificationType) {
            GlucoseNotificationType.LOW_GLUCOSE -> isEnabled  = (flag and 1) > 0
            GlucoseNotificationType.HIGH_GLUCOSE ->  isEnabled = (flag and 2) > 0
            GlucoseNotificationType.FIX_LOW_GLUCOSE -> isEnabled = (flag and 4) > 0
            GlucoseNotificationType.SIGNAL_LOSS -> isEnabled = (flag and 8) > 0
            GlucoseNotificationType.SENSOR_ENDED -> isEnabled = false
            null -> isEnabled = false
        }
        return isEnabled
    }

    /**
     * SENSOR_ENDED and null both map to ALARM_NONE.
     */
    private fun getAlarmTypeId(notificationType: GlucoseNotificationType?): Int {
        return when (notificationType) {
            GlucoseNotificationType.LOW_GLUCOSE -> AlarmType.ALARM_LOW.rawValue
            GlucoseNotificationType.HIGH_GLUCOSE ->  AlarmType.ALARM_HIGH.rawValue
            GlucoseNotificationType.FIX_LOW_GLUCOSE -> AlarmType.ALARM_FIXED_LOW.rawValue
            GlucoseNotificationType.SIGNAL_LOSS -> AlarmType.ALARM_SIGNAL_LOSS.rawValue
            else -> AlarmType.ALARM_NONE.rawValue
        }
    }

    /**
     * Function to check if a custom flag is set
     * e.g AlarmType.ALARM_LOW, Flag: (1 for Low) will return true
     * @param alarmType The alarm type to check against the flag
     * @param flag The flag to check
     * @return True if the alarm type is set in the flag, false otherwise
     * **/
    fun isAlarmFlagSet(alarmType: AlarmType, flag: Int): Boolean {
        // This has no else branch, so a new AlarmType value stops compilation here until it is
        // handled.
        return when(alarmType) {
            AlarmType.ALARM_LOW ->  (flag and 1) > 0
            AlarmType.ALARM_HIGH -> (flag and 2) > 0
            AlarmType.ALARM_FIXED_LOW -> (flag and 4) > 0
            AlarmType.ALARM_SIGNAL_LOSS -> (flag and 8) > 0
            AlarmType.ALARM_NONE -> false
        }
    }

    /**
     * Function to check if a custom alarm type is set in the flag
     * e.g Flag: (1 for Low), AlarmType.ALARM_LOW will return true
     * @param flag The flag to check
     * @param alarmType The alarm type to check against the flag
     * @return True if the alarm type is set in the flag, false otherwise
     * **/
    fun isAlarmFlagSetForType(alarmType: AlarmType, flag: Int): Boolean {
        // This gives the same result as isAlarmFlagSet for every type.
        return when(alarmType) {
            AlarmType.ALARM_LOW -> (flag and 1) > 0
            AlarmType.ALARM_FIXED_LOW -> (flag and 4) > 0
            AlarmType.ALARM_HIGH ->  (flag and 2) > 0
            AlarmType.ALARM_SIGNAL_LOSS -> (flag and 8) > 0
            AlarmType.ALARM_NONE -> false
        }
    }

    /**
     * ALARM_NONE passes for any flag, even 0. Every other type needs its bit, as in
     * isAlarmFlagSet.
     */
    fun isAlarmFlagSetOrNone(alarmType: AlarmType, flag: Int): Boolean {
        return when(alarmType) {
            AlarmType.ALARM_LOW -> (flag and 1) > 0
            AlarmType.ALARM_FIXED_LOW -> (flag and 4) > 0
            AlarmType.ALARM_HIGH -> (flag and 2) > 0
            AlarmType.ALARM_SIGNAL_LOSS -> (flag and 8) > 0
            AlarmType.ALARM_NONE -> true
        }
    }

    /** Whether the alarm type's bit is set in a reading's episode flag. */
    fun isInEpisode(alarmType: AlarmType, episodeFlag: Int): Boolean = isAlarmFlagSet(alarmType, episodeFlag)

    /** Whether the alarm type's bit is set in a reading's present flag. */
    fun isPresented(alarmType: AlarmType, presentFlag: Int): Boolean = isAlarmFlagSetForType(alarmType, presentFlag)

    /** Whether the alarm type's bit is set in a reading's remove flag; no alarm counts as cleared. */
    fun isCleared(alarmType: AlarmType, removeFlag: Int): Boolean = isAlarmFlagSetOrNone(alarmType, removeFlag)

    // Records an alarm state change for the current reading and queues it for upload;
    // the caller blocks until the record has been written.
    fun handleAlarmDismissAndClearState(
        newIsPresented: Boolean,
        isUserCleared: Boolean,
        isDismissed: Boolean,
        glucoseNotificationType: GlucoseNotificationType,
    ) {
        // currentReading resolves against AppCore.
        AppCore.apply {
            val job = GlobalScope.launch(Dispatchers.IO) {
                Dispatchers.IO {
                    // If AppCore.currentReading is not set, no alarm record is written.
                    val isEnabled = isNotificationEnabled(
                        glucoseNotificationType,
                        currentReading?.alarmEpisodeFlag ?: 0
                    )

                    // The remove flag uses the same bit layout as the episode flag.
                    val isRemoved = isNotificationEnabled(
                        glucoseNotificationType,
                        currentReading?.alarmRemoveFlag ?: 0
                    )

                    currentReading?.let {
                        // Both raw flags are stored next to the booleans derived from them, so the
                        // record keeps the bits it was built from.
                        val newAlarm = AlarmDetailManager.createAlarmDetail(
                            it.lifeCount,
                            BleEventType.AlarmStateChanged.rawValue.toLong(),
                            AppClock.currentTime,
                            getAlarmTypeId(glucoseNotificationType),
                            isRemoved,
                            isDismissed,
                            isEnabled,
                            newIsPresented,
                            isUserCleared,
                            isDismissed,
                            false,
                            0,
                            it.alarmRemoveFlag,
                            it.alarmEpisodeFlag
                        )
                        // The upload is keyed by the new record's id, so the record must be
                        // created before the event is sent.
                        EventBus.getInstance().sendEvent(
                            LVDataUploadEvent(
                                newAlarm.id,
                                RealmDatabaseConfig.StorageKey.ALARM_DETAIL
                            )

                        )
                    }
                }
            }
            // This blocks the calling thread until the IO work finishes.
            runBlocking {
                job.join()
            }
        }

    }
}
