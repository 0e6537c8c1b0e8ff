// Stand-in for the licence verification service's factory: it makes adapters that always refuse
// (see LicenseVerificationAdapter).
package com.renlalio.trident.app.security

import com.renlalio.trident.app.security.LicenseVerificationAdapter.VerifyResponse

object LicenseVerificationAdapterFactory {
    private const val NOT_LICENSED = 1

    fun create(verifyListener: LicenseVerificationAdapter.VerifyListener): LicenseVerificationAdapter =
        object : LicenseVerificationAdapter {
            override suspend fun awaitVerification(): Boolean {
                verifyListener.onVerify(VerifyResponse(0, NOT_LICENSED, "not licensed"))
                return true
            }
        }
}
