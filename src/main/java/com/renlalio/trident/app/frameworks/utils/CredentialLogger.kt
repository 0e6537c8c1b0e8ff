package com.renlalio.trident.app.frameworks.utils

/**
 * Logs the steps of a credential hand-over, under its own tag and never the credentials themselves.
 */
object CredentialLogger : logging.Logger {
    private const val TAG = "CredentialTransfer"

    override fun debug(message: String) = Logger.debug(TAG, message)
}
