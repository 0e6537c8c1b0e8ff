package com.renlalio.trident.app.services.notificationReceivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.services.labeling.DownloadBrazeConfig

/**
 * Downloads the in-app messaging configuration (allow-list and session timeout) from the labeling
 * server once a day: the repeating alarm fires this receiver, which queues the download job.
 */
class BrazeConfigReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        DownloadBrazeConfig.scheduleJob(context)
    }

    companion object {
        private const val REQUEST_CODE = 2402

        /** (Re)schedules the daily download, the first one a day from now, replacing any one already set. */
        @JvmStatic
        fun scheduleBrazeConfigDownload(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, BrazeConfigReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.setInexactRepeating(
                AlarmManager.RTC,
                AppClock.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY,
                pendingIntent
            )
        }
    }
}
