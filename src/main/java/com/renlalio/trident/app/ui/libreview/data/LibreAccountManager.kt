package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.startup.Bootstrapper

/** The user's LibreView account as the phone keeps it. */
object LibreAccountManager {

    private const val PREFKEY_ACCOUNT_CONSENT = "PREFKEY_LIBREVIEW_ACCOUNT_CONSENT"

    /** Stores whether the user consented to the account's (real-world evidence) data use. */
    fun updateAccountConsent(consented: Boolean) {
        Bootstrapper.sharedPreferences.edit().putBoolean(PREFKEY_ACCOUNT_CONSENT, consented).apply()
    }
}
