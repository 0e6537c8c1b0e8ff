package com.renlalio.trident.app.util

/** The text to show for a failed call. */
object ErrorMessageUtil {
    fun errorMessageOf(throwable: Throwable?): String? = AppPreferences.getErrorMessage(throwable)
}
