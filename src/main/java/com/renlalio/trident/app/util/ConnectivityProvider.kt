package com.renlalio.trident.app.util

/** Whether the phone has a working network connection. */
interface ConnectivityProvider {
    fun isConnected(): Boolean
}
