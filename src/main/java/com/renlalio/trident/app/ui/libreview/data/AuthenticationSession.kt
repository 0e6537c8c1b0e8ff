package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.services.numera.NumeraWebApi

/** The last repeated sign-in check: the screen it was made for and the server's answer. */
object AuthenticationSession {
    var apiCall: NumeraWebApi.NetworkAPICall? = null
    var authenticationResult: NumeraWebApi.AuthenticationResult2? = null

    /** The session the last check handed out, or null. */
    val authenticationData: NumeraWebApi.AuthenticationResult2?
        get() = authenticationResult
}
