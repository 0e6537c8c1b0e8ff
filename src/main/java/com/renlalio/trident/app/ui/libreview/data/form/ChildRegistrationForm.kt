/*
 * Holds the adult registration fields plus the parent's first and last name.
 */
package com.renlalio.trident.app.ui.libreview.data.form

data class ChildRegistrationForm(
    val parentFirstName: String,
    val parentLastName: String,
    val email: String,
    val password: String,
    val contactOptIn: Boolean
)
