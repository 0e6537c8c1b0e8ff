/*
 * Checks whether alarms can work, publishes the first failing condition (or Success) to the
 * alarms-unavailable event, then decides whether to post the alarm-unavailable notification. The
 * previous failure list is kept in lastAuFailedList, so later checks can notify only when failures
 * change.
 */
package com.renlalio.trident.app.core.alarms

import compatibility.CompatibilityStatus
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.core.alarms.model.PostNotificationRule
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.util.AuFailureListUtils

internal suspend fun TridentMainViewModel.checkAlarmUnavailableAndNotify(postNotificationRule: PostNotificationRule) {
    // Ends with nothing posted unless the user is signed in or DND access is granted.
    val initOK = libreAccountManager.isSignedIn() || notificationUtils.isDndAccessGranted()
    if (!initOK)
        return

    // An incompatible saved device status also ends the check without posting anything.
    val deviceVersion = CompatibilityStatus.getSavedStatus()
    if (deviceVersion == CompatibilityStatus.INCOMPATIBLE)
        return

    else if (!notificationUtils.isNotificationsAllowed()) {
        _alarmsUnavailableLiveEvent.postValue(AlarmConditionFailure.Success)

        if (isAlarmUnavailablePresent())
            postAuNotification(true)
    } else {
        val currentFailedList = alarmPermissionHandler.verifyAlarmsPermissions()
        // Only the first entry of the failure list is published; an empty list counts as Success.
        val firstFailingCondition = currentFailedList.getOrNull(0) ?: AlarmConditionFailure.Success

        "firstFailingCondition::>$firstFailingCondition"
        _alarmsUnavailableLiveEvent.postValue(firstFailingCondition)
        missedNotificationHandler.onAlarmConditionCheck(firstFailingCondition)
        val dndInfo = checkAlarmUnavailableDND()

        // On Success the stored list is cleared, so any later failure compares as a change.
        if (firstFailingCondition == AlarmConditionFailure.Success) {
            if (isAlarmUnavailablePresent())
                postAuNotification(true)
            lastAuFailedList = emptyList()
        } else if (firstFailingCondition is AlarmConditionFailure.SensorSignalFailed) {
            AuFailureListUtils.logChange(Logger, "TridentMainViewModel", lastAuFailedList, currentFailedList)
            if (AuFailureListUtils.hasChanged(lastAuFailedList, currentFailedList)) {
                postAuNotification(true)
                lastAuFailedList = currentFailedList
            }
        } else if (firstFailingCondition is AlarmConditionFailure.NearByDevicesFailed) {
            if (!isAlarmUnavailablePresent()) {
                postAuNotification(false)
            }
        } else {
            AuFailureListUtils.logChange(Logger, "TridentMainViewModel", lastAuFailedList, currentFailedList)
            // Under PostIfChangeFromLastCheck the list is stored even when unchanged; any other
            // rule neither notifies nor stores.
            when (postNotificationRule) {
                PostNotificationRule.PostIfChangeFromLastCheck -> {
                    if (AuFailureListUtils.hasChanged(lastAuFailedList, currentFailedList)) {
                        handleNewAuConditions(dndInfo)
                    }
                    lastAuFailedList = currentFailedList
                }

                else -> {
                }
            }
        }
    }
}
