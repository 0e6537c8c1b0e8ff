package com.renlalio.trident.app.util

import java.security.SecureRandom

/** Hands out the session token that the secure-key-box crypto calls carry: one random token per process. */
class TokenHandler {
    val token: ByteArray? get() = sessionToken

    private companion object {
        val sessionToken = ByteArray(16).also { SecureRandom().nextBytes(it) }
    }
}
