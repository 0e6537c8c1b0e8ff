// Stand-in for the Braze marketing SDK's manager (in-app messages, user tracking). The marketing
// service is not rebuilt here; this plain stand-in only lets the app's calls run, keeping the
// custom events and user attributes it is handed in memory.
package braze

import android.content.Context

class BrazeManager(val context: Context) {
    /** The custom events logged so far, oldest first: name and parameters. */
    val customEvents = mutableListOf<Pair<String, Map<String, String>>>()

    /** The custom user attributes set so far. */
    val customUserAttributes = linkedMapOf<String, String>()

    fun logCustomEvent(name: String, properties: Map<String, String>) {
        customEvents.add(name to HashMap(properties))
    }

    fun setCustomUserAttribute(key: String, value: String) {
        customUserAttributes[key] = value
    }
}
