package network

import android.content.Context
import connectivity.NetworkChecks

/** Whether the phone can reach the network before a server call. */
object NetworkUtil {

    fun isConnected(context: Context): Boolean = NetworkChecks.isNetworkAvailable(context)
}
