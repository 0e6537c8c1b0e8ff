package com.renlalio.trident.app.services.clock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import llbaejwufq.Loader

class BleConnectRetryReceiver : BroadcastReceiver() {
    companion object {
        private var TAG: String? = null

        /**
         * The library must be loaded before Loader.l or the native initializer runs, or the first
         * native call throws UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("llbaejwufq")
            Loader.l(-938993394)
            `$llbaejwufq$COI`()
        }

        @JvmStatic
        private external fun `$llbaejwufq$COI`()
    }

    external override fun onReceive(context: Context, intent: Intent)
}
