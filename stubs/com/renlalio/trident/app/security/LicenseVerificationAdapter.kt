// Stand-in for the licence verification service (a licence server the app asks whether this copy is
// licensed). The server can't be had here, so this stand-in always refuses: every check completes
// and answers "not licensed".
package com.renlalio.trident.app.security

interface LicenseVerificationAdapter {

    /** Suspends until the check has run; true when an answer was handed to the listener. */
    suspend fun awaitVerification(): Boolean

    fun interface VerifyListener {
        fun onVerify(response: VerifyResponse)
    }

    /** verifyCode 0: the check ran; licenseCode 0: licensed. */
    class VerifyResponse(val verifyCode: Int, val licenseCode: Int, val message: String) {
        fun isVerified() = verifyCode == 0
        fun isLicensed() = licenseCode == 0
    }
}
