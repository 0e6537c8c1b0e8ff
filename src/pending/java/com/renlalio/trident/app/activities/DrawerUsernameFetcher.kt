/*
 * Builds a display name by joining the account's first and last names with one space.
 */
package com.renlalio.trident.app.activities

import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager2

class DrawerUsernameFetcher {
    fun fetchFullName(): String {
        return LibreAccountManager2.getAccount()?.firstName + " " + LibreAccountManager2.getAccount()?.lastName
    }
}
