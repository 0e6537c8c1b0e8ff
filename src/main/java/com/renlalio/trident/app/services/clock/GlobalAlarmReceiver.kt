package com.renlalio.trident.app.services.clock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.services.notificationEvents.NMCategoryType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GlobalAlarmReceiver : BroadcastReceiver() {
    companion object {
        private var receiverIdReminder: String? = NMCategoryType.UserReminder.type

        private var fieldReceiverId: String? = GlobalAlarmReceiver::class.java.name

        /**
         * The extra naming which receiver an alarm is for, and the value it has for reminders.
         */
        val FIELD_RECEIVER_ID: String?
            get() = fieldReceiverId

        val RECEIVER_ID_REMINDER: String?
            get() = receiverIdReminder

        @JvmStatic
        private external fun `$llbaejwufq$COI`()
    }

    /** A reminder alarm is handled off the main thread by OnReceiveBlock; the broadcast stays open until it is done. */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra(FIELD_RECEIVER_ID) != RECEIVER_ID_REMINDER) return
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch(block = OnReceiveBlock(intent, null) as suspend CoroutineScope.() -> Unit)
            .invokeOnCompletion { pendingResult.finish() }
    }
}
