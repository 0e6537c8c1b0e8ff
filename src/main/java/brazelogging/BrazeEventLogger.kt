package brazelogging

import braze.BrazeManager
import com.renlalio.trident.app.frameworks.utils.CredentialLogger

/**
 * Passes the app's analytics events and user traits on to Braze, but only those whose names the
 * distribution server's Braze configuration allows. With [logDetails] set, what was passed on or
 * held back is written to the given logger.
 */
class BrazeEventLogger(
    private val brazeManager: BrazeManager,
    private val logger: CredentialLogger
) {
    /** Logs [eventName] with [params] as a Braze custom event when [allowedEvents] names it. */
    fun logEvent(
        eventName: String,
        params: Map<String, String>,
        allowedEvents: List<String>,
        logDetails: Boolean
    ): Boolean {
        val allowed = allowedEvents.contains(eventName)
        if (allowed) brazeManager.logCustomEvent(eventName, params)
        if (logDetails) logger.debug("Braze event $eventName ${if (allowed) "sent" else "not allowed"}")
        return allowed
    }

    /** Sets [name] to [value] as a Braze custom user attribute when [allowedTraits] names it. */
    fun logProperty(
        name: String,
        value: String,
        allowedTraits: List<String>,
        logDetails: Boolean
    ): Boolean {
        val allowed = allowedTraits.contains(name)
        if (allowed) brazeManager.setCustomUserAttribute(name, value)
        if (logDetails) logger.debug("Braze trait $name ${if (allowed) "set" else "not allowed"}")
        return allowed
    }
}
