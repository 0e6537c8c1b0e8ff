package com.renlalio.trident.app.services.notificationService

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.startup.Bootstrapper

/**
 * Renames the app's notification channels in the new language: their names are localised strings,
 * and creating a channel again under its id updates its name.
 */
class LocaleChangedReceiver : BroadcastReceiver() {
    val TAG: String = javaClass.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        val notificationsManager = Bootstrapper.getTridentNotificationsManager()
        if (notificationsManager.dndNotificationChannelsCreated) {
            notificationsManager.createDndNotificationChannels()
        }
        notificationsManager.createNonDndNotificationChannels()
    }
}
