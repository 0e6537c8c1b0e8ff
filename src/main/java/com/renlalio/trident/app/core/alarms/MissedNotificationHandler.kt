/*
 * Delivers a missed notification to UI observers, holding it in preferences while none is
 * observing. set emits at once to active observers, or else persists a single entry under one key.
 * pop, run from activityStart, reads that entry, clears it and then emits it.
 * onAlarmConditionCheck discards the stored entry unless the condition is NotificationsOff.
 */
package com.renlalio.trident.app.core.alarms

import androidx.lifecycle.LiveData

import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.frameworks.storage.preference.PreferenceService
import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.ui.common.LiveEvent

class MissedNotificationHandler {
    /**
     * Resolved lazily on first access rather than when the handler is constructed.
     */
    private val preferences: PreferenceService by lazy { ServiceDirectory.INSTANCE.storageService.preferences }
    companion object {
        private const val PREF_KEY_MISSED_NOTIFICATION= "PREF_KEY_MISSED_NOTIFICATION"
    }

    private val _missNotificationLiveEvent = LiveEvent<MissedNotificationInfo>()
    fun getMissNotificationLiveEvent(): LiveData<MissedNotificationInfo> {
        return _missNotificationLiveEvent
    }
    fun activityStart() {
        pop()
    }
    fun addMissedNotification(channelId: String,
                              title: String,
                              message: String,
                              smallIcon: Int) {
        set(MissedNotificationInfo(channelId = channelId,
            title = title,
            message = message,
            smallIcon = smallIcon))
    }
    /**
     * Every condition other than NotificationsOff, Success included, clears the stored
     * notification. With notifications off, the entry is kept for a later pop.
     */
    fun onAlarmConditionCheck(alarmConditionFailure: AlarmConditionFailure) {
        if (alarmConditionFailure is AlarmConditionFailure.NotificationsOff) {
            return
        }
        preferences.set(PREF_KEY_MISSED_NOTIFICATION, null as MissedNotificationInfo?)
    }
    /**
     * The entry is cleared before emitting so a later pop, such as on the next activityStart, does
     * not deliver it again; when nothing is stored, nothing is emitted.
     */
    fun pop() {
        val missedNotification = preferences.read<MissedNotificationInfo>(
            PREF_KEY_MISSED_NOTIFICATION,
            MissedNotificationInfo::class.java,
            null) ?: return
        preferences.set(PREF_KEY_MISSED_NOTIFICATION, null as MissedNotificationInfo?)

        // Setting value on a LiveData has to happen on the main thread, so pop and set must run
        // there whenever they emit.
        _missNotificationLiveEvent.value = missedNotification
    }
    /**
     * Only one entry is persisted, so a second missed notification arriving while unobserved
     * overwrites the first.
     */
    fun set(missedNotificationInfo: MissedNotificationInfo) {
        if (_missNotificationLiveEvent.hasActiveObservers()) {
            _missNotificationLiveEvent.value = missedNotificationInfo
        }
        else {
            preferences.set(PREF_KEY_MISSED_NOTIFICATION, missedNotificationInfo)
        }
    }
}
