package com.renlalio.trident.app.ui.libreview.data

/** Gender and place of birth, asked at registration in the countries that require them. */
class GenderPOBDetails {
    var gender: String? = null
    var placeOfBirth: PlaceOfBirthDetails? = null
}

/** Country of birth, with the zip code where the country asks for it. */
class PlaceOfBirthDetails {
    var country: String? = null
    var zipCode: String? = null
}
