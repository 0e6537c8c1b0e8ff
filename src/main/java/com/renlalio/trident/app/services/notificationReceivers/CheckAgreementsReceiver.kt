package com.renlalio.trident.app.services.notificationReceivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Checks once a day whether the labeling server has new agreements. The alarm fires once; the
 * check (or this receiver, when no check is due) schedules the next one.
 */
class CheckAgreementsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                AgreementsManager.handleAgreementsCheck(startAgain24hrCheckAgreements = true)
            } catch (e: Exception) {
                Logger.error(TAG, "Agreements check failed: ${e.localizedMessage}", e)
                // A failed check must not end the daily checks.
                startPeriodicTaskAlarmManager(context)
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        private val TAG: String = CheckAgreementsReceiver::class.java.simpleName
        private const val REQUEST_CODE = 2401
        private const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

        /** (Re)schedules the next check 24 hours from now, replacing any one already set. */
        @JvmStatic
        fun startPeriodicTaskAlarmManager(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, CheckAgreementsReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.set(AlarmManager.RTC, AppClock.currentTimeMillis() + CHECK_INTERVAL_MS, pendingIntent)
        }
    }
}
