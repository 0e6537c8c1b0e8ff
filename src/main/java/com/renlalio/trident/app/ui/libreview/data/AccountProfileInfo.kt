package com.renlalio.trident.app.ui.libreview.data

import org.joda.time.LocalDate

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
    var dateOfBirth: LocalDate? = null
    var culture: String? = null
    var minorRule: Int = 0
    var userToken: String? = null
}
