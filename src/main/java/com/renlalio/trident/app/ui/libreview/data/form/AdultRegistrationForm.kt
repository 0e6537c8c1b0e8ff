/*
 * Groups the email, password and contact opt-in choice entered for an adult registration.
 */
package com.renlalio.trident.app.ui.libreview.data.form

data class AdultRegistrationForm(
    val email: String,
    val password: String,
    val contactOptIn: Boolean
)
