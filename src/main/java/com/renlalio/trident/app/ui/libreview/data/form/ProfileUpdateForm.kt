package com.renlalio.trident.app.ui.libreview.data.form

import java.util.Date

/** What the profile screen sends to the profile update handler. */
class ProfileUpdateForm(
    val firstName: String,
    val lastName: String,
    val guardianFirstName: String,
    val guardianLastName: String,
    val password: String,
    val userName: String,
    val dateOfBirth: Date,
    val country: String?
)
