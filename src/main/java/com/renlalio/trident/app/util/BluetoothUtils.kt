package com.renlalio.trident.app.util

import android.bluetooth.BluetoothManager
import android.content.Context
import com.renlalio.trident.app.TridentMainApplication

/** The phone's Bluetooth state. */
object BluetoothUtils {

    /** True when the phone has Bluetooth and it is switched on. */
    fun isBluetoothEnabled(): Boolean {
        val bluetoothManager = TridentMainApplication.getAppContext()
            .getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return bluetoothManager?.adapter?.isEnabled == true
    }
}
