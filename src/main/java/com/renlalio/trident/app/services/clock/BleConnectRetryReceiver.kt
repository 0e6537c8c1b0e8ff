package com.renlalio.trident.app.services.clock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.startup.Bootstrapper

class BleConnectRetryReceiver : BroadcastReceiver() {
    companion object {
        private var TAG: String? = null

        @JvmStatic
        private external fun `$llbaejwufq$COI`()
    }

    /** The retry is due: the sensor service takes up its Bluetooth link again. */
    override fun onReceive(context: Context, intent: Intent) {
        Bootstrapper.getServiceAdaptor().resume()
    }
}
