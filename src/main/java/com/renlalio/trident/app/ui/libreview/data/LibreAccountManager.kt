package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.startup.Bootstrapper

/** The user's LibreView account as the phone keeps it. */
object LibreAccountManager {

    private const val PREFKEY_ACCOUNT_CONSENT = "PREFKEY_LIBREVIEW_ACCOUNT_CONSENT"

    private var account: LibreAccount? = null

    /** The account the user signed in with, or null. */
    fun getAccount(): LibreAccount? = account

    /** True while the account holds a session token. */
    fun isLoggedIn(): Boolean = account?.userToken != null

    /** True when the phone is linked to an account. */
    fun isAccountLinked(): Boolean = account != null

    /** Stores whether the user consented to the account's (real-world evidence) data use. */
    fun updateAccountConsent(consented: Boolean) {
        Bootstrapper.sharedPreferences.edit().putBoolean(PREFKEY_ACCOUNT_CONSENT, consented).apply()
    }
}
