package com.renlalio.trident.app.ui.libreview.data

import org.joda.time.LocalDate

/** The user's LibreView account: the session token and the profile the server keeps. */
class LibreAccount {
    var userToken: String? = null
    var refreshToken: String? = null

    /** The account server's session token for the request headers. */
    val newYuToken: String?
        get() = userToken

    /** The name the account signs in with. */
    val loginName: String?
        get() = userName ?: email

    /** The account's current session: its session token. */
    var currentSession: String?
        get() = userToken
        set(value) { userToken = value }
    var accountId: String? = null
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var guardianFirstName: String? = null
    var guardianLastName: String? = null
    var dateOfBirth: LocalDate? = null
    var parentFirstName: String? = null
    var parentLastName: String? = null
    var userName: String? = null
    var country: String? = null
    var culture: String? = null
    var timeZone: String? = null
    var domainData: String? = null
    var minorRule: Int? = null
    var consents: LibreViewConsentsStatus? = null
}
