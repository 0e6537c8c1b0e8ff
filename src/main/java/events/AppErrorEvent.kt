/*
 * An error to record, and to show when displayEvent is set: the message (a user-facing text, or the
 * error code as text), the error code and its ErrorCategory number. Sent on the event buses; the
 * database listener stores each one as an app event record.
 */
package events

import com.renlalio.trident.app.frameworks.eventbus.Event

class AppErrorEvent(
    val message: String,
    code: Int,
    val category: Int,
    isPromptUser: Boolean
) : Event() {

    val errorCode: Int = code

    /** True when the user is to be told about the error. */
    val displayEvent: Boolean = isPromptUser

    override fun toString(): String =
        "AppErrorEvent(message=$message, errorCode=$errorCode, category=$category, displayEvent=$displayEvent)"
}
