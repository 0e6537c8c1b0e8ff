/*
 * Returns the notifications manager held by Bootstrapper, reading it on each call.
 */
package com.renlalio.trident.app.activities

import com.renlalio.trident.app.services.notificationService.TridentNotificationsManager
import com.renlalio.trident.app.startup.Bootstrapper

internal object NotificationsManagerGetter : () -> TridentNotificationsManager {
    override fun invoke(): TridentNotificationsManager {
        return Bootstrapper.tridentNotificationsManager
    }
}
