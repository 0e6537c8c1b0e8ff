package com.renlalio.trident.app.services.clock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import llbaejwufq.Loader

class GlobalAlarmReceiver : BroadcastReceiver() {
    companion object {
        private var receiverIdReminder: String? = null

        private var fieldReceiverId: String? = null

        /**
         * Keep this order: library first, then the native calls; any native call before
         * loadLibrary throws UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("llbaejwufq")
            Loader.l(1384174837)
            `$llbaejwufq$COI`()
            Loader.l(-1064512222)
        }

        /**
         * Both ids come from native getters and are nullable.
         */
        val FIELD_RECEIVER_ID: String?
            external get

        val RECEIVER_ID_REMINDER: String?
            external get

        @JvmStatic
        private external fun `$llbaejwufq$COI`()
    }

    external override fun onReceive(context: Context, intent: Intent)
}
