package com.renlalio.trident.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.renlalio.trident.app.TridentMainApplication

/** Asks the system whether the active network reaches the internet. */
object ConnectivityUtil : ConnectivityProvider {
    override fun isConnected(): Boolean {
        val manager = TridentMainApplication.getInstance().applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
