package com.renlalio.trident.app.ui.libreview.data.form

/** What the change-password screen sends: the password in use and the new one. */
data class PasswordUpdateForm(
    val currentPassword: String,
    val newPassword: String
)
