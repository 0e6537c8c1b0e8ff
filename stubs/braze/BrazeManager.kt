// Stand-in for the Braze marketing SDK's manager (in-app messages, user tracking). The marketing
// service is not rebuilt here; this plain stand-in only lets the app's calls run, keeping the
// custom events and user attributes it is handed, and its settings and on/off state, in memory.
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

    /** The settings of the last initialize, or null before the first one. */
    var apiKey: String? = null
        private set
    var endpoint: String? = null
        private set
    var userId: String? = null
        private set
    var sessionTimeoutMinutes: Int = 0
        private set
    var options: List<Boolean> = emptyList()
        private set

    /** True between enable and disable. */
    var enabled: Boolean = false
        private set

    fun initialize(apiKey: String?, endpoint: String?, userId: String?, sessionTimeoutMinutes: Int, vararg options: Boolean) {
        this.apiKey = apiKey
        this.endpoint = endpoint
        this.userId = userId
        this.sessionTimeoutMinutes = sessionTimeoutMinutes
        this.options = options.toList()
    }

    /** Switches the tracked user to the given id. */
    fun changeUser(userId: String?) {
        this.userId = userId
    }

    fun enable() {
        enabled = true
    }

    fun disable() {
        enabled = false
    }

    /** The activities with an open session. */
    val openSessions = mutableSetOf<android.app.Activity>()

    fun openSession(activity: android.app.Activity) {
        openSessions.add(activity)
    }

    fun closeSession(activity: android.app.Activity) {
        openSessions.remove(activity)
    }
}
