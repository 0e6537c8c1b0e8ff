package com.renlalio.trident.app.ui.libreview.data.form

import com.renlalio.trident.app.ui.libreview.data.GenderPOBDetails
import org.joda.time.LocalDate

/** The first registration step: name, birth date, whether that makes a minor, and gender details. */
data class AccountDetailsForm(
    val firstName: String?,
    val lastName: String?,
    val birthDate: LocalDate?,
    val isMinor: Boolean,
    val genderDetails: GenderPOBDetails?
)
