/*
 * Creates the DND notification channels only when at least one alarm is enabled. It then runs the
 * activity's forwarded DND-alarm-unavailable check in every case, whether or not the channels were
 * created.
 */
package com.renlalio.trident.app.activities

import com.renlalio.trident.app.services.notificationService.TridentNotificationsManager
import com.renlalio.trident.app.util.NotificationUtils

class PostWelcomeSettleCoroutine(private val activity: TridentMainActivity) {
    fun settle() {
        if (NotificationUtils.isAnyAlarmEnabled()) {
            activity.tridentNotificationsManager.createDndNotificationChannels()
        }
        activity.checkDndAlarmUnavailable()
    }
}
