package com.renlalio.trident.app.ui.libreview.data.form

/** What the sign-in screen sends to the login handler. */
data class CredentialForm(
    val username: String,
    val password: String,
    val isForcedLogin: Boolean,
    val isRequiredSensorScan: Boolean
)
