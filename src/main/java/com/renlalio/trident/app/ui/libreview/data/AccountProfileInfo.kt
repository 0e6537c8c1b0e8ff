package com.renlalio.trident.app.ui.libreview.data

import java.util.Date

/** The account's profile as last fetched from the account server. */
class AccountProfileInfo {
    var accountId: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var guardianFirstName: String? = null
    var guardianLastName: String? = null
    var userName: String? = null
    var email: String? = null
    var country: String? = null
    var dateOfBirth: Date? = null
    var culture: String? = null
    var minorRule: Int = 0

    /** The youngest age the account's country allows without a guardian; null when unknown. */
    var minimumAge: Int? = null
    var userToken: String? = null

    /** The guardian's names, as the profile screen calls them. */
    val parentFirstName: String?
        get() = guardianFirstName

    val parentLastName: String?
        get() = guardianLastName

    val countryCode: String?
        get() = country
}
