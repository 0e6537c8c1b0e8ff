package com.renlalio.trident.app.ui.common

/**
 * Wraps a value handed through LiveData or a Flow so that it is acted on once.
 */
open class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    /** Returns the content the first time only, null afterwards. */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }

    /** Returns the content whether or not it has been handled. */
    fun peekContent(): T = content
}
