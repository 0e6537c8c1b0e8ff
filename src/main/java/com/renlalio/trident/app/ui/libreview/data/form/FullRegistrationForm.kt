/*
 * Gathers every registration field, including parent names, a Joda-Time birth date, country code
 * and gender details. All of them are nullable except the contact opt-in.
 */
package com.renlalio.trident.app.ui.libreview.data.form

import com.renlalio.trident.app.ui.libreview.data.GenderPOBDetails
import org.joda.time.LocalDate

data class FullRegistrationForm(
    val firstName: String?,
    val lastName: String?,
    val parentFirstName: String?,
    val parentLastName: String?,
    val password: String?,
    val email: String?,
    val dateOfBirth: LocalDate?,
    val countryCode: String?,
    val contactOptIn: Boolean,
    val details: GenderPOBDetails?
)
