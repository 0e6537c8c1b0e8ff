/*
 * Builds an encrypted credential payload for a transfer request. When the session holds a
 * non-empty email and token, they are serialized with the country code as JSON, encrypted with the
 * caller's IV, and returned Base64 encoded. Otherwise the result is an empty string. The
 * ciphertext is then decrypted again, and only the lengths are logged.
 */
package com.renlalio.trident.app.activities

import android.util.Base64
import com.renlalio.trident.app.frameworks.mobileservices.libre3.security.Libre3SKBCryptoLib
import com.renlalio.trident.app.frameworks.utils.CredentialLogger
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.util.AppPreferences
import org.json.JSONObject

internal object CredentialTransferLambda : (
    ByteArray,
    String,
    String
) -> String {
    override fun invoke(
        iv: ByteArray,
        senderName: String,
        selectedRecipient: String
    ): String {
        CredentialLogger.debug("Call received")
        // Stays empty unless the session check below passes, so a signed-out caller always gets an
        // empty string.
        var credentials = ""
        // Both a non-empty email and a non-empty token are needed, and a null or blank value of
        // either skips encryption.
        if (LibreSessionStore.getToken() != null &&
            !LibreSessionStore.getEmail().isNullOrEmpty() &&
            !LibreSessionStore.getToken().isNullOrEmpty()
        ) {
                // The JSON plaintext has the keys email, token and country_code, and the session
                // values are read again here.
                val accountData = JSONObject()
                    .put("email", LibreSessionStore.getEmail())
                    .put("token", LibreSessionStore.getToken())
                    .put("country_code", AppPreferences.countryCode).toString()
                val crypto = Libre3SKBCryptoLib()
                val testData = crypto.northstarEncrypt(
                    iv,
                    accountData.toByteArray()
                )
                // Base64.DEFAULT output carries line breaks.
                val base64Data = Base64.encodeToString(testData, Base64.DEFAULT)
                credentials = base64Data

                // Round-trip check: decrypt the payload again
                val decryptTestData = crypto.northstarDecrypt(
                    iv,
                    testData
                )!!
                CredentialLogger.debug(
                    "Country Code: " + AppPreferences.countryCode
                            + "\nRequester Name: " + senderName
                            + "\nLibrary Selected Target: " + selectedRecipient
                )
                // Only the encoded length and the decrypted byte count are logged here, never the
                // payload itself.
                CredentialLogger.debug("CredTransfer: (" + credentials.length + " chars)")
                CredentialLogger.debug("CredTransfer: (" + decryptTestData.size + ")")
            } else {
                CredentialLogger.debug("CredTransfer: No sign on found.")
            }

        CredentialLogger.debug("Application has handed encryption to library")
        return credentials
    }
}
