/*
 * Builds a display name by joining the account's first and last names with one space.
 */
package com.renlalio.trident.app.activities

import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager

class DrawerUsernameFetcher {
    fun fetchFullName(): String {
        val account = LibreAccountManager.getAccount() ?: return ""
        return account.firstName + " " + account.lastName
    }
}
