/*
 * Turns account-server responses into localised user messages and builds the headers each request
 * to that server carries. Both message methods pick a string resource from the response status,
 * sometimes refined by data.code, and then resolve it through the application context. For a
 * refused session token, getErrorMessage also signs the user out through the event bus and logs an
 * analytics event, so calling it can have side effects.
 */
package com.renlalio.trident.app.services.numera

import android.os.Build
import android.os.Bundle
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.upload.libreView.DisableConnectedAppsAndSignOut
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager2
import com.freestylelibre3.app.es.R
import startup.StartUpManager

object NumeraApiUtil {
    /** The statuses with which the account server refuses a session token. */
    val SESSION_REFUSED = listOf(5, 24)

    /**
     * A new map is built on every call, so the locale, API key and active account's token are read
     * at request time. With no configuration or no signed-in account, the header is sent as an
     * empty string rather than left out.
     */
    @JvmStatic
    fun getNumeraApiHeaders() = mapOf(
        "Content-Type" to "application/json",
        "Platform" to "Android",
        "Version" to "3.6.3",
        "Abbott-ADC-App-Platform" to fullVersion,
        "Accept-Language" to ServiceDirectory.INSTANCE.application.getString(R.string.appLocale),
        "x-api-key" to (StartUpManager.getSystemConfiguration()?.newYuApiKey ?: ""),
        "x-newyu-token" to (LibreAccountManager2.getActiveAccount()?.newYuToken.orEmpty())
    )

    fun getDeleteAccountErrorMessage(response: NumeraWebApi.NumeraResponse<*>): String {
        // data.code is checked before status, so data code 60 wins over any status. For example,
        // status 10 with code 60 gives deleteAccountFailure, not the password text.
        val errorResId = when {
            response.data?.code == 60 -> R.string.deleteAccountFailure
            response.status == 10 -> R.string.invalidProfileUpdatePassword
            response.status in listOf(20, 24, 26, 60, 500) -> R.string.deleteAccountFailure
            else -> R.string.errorMsgUnexpected
        }
        return ServiceDirectory.INSTANCE.application.getString(errorResId)
    }



    fun getErrorMessage(response: NumeraWebApi.NumeraResponse<*>): String {
        val resourceId = when (response.status) {
            0 -> R.string.numera_api_call_success
            10 -> R.string.invalidLoginErrorMessage.also {
                logAuthError(".nsInvalidUser", response.reason)
            }
            11, 12 -> R.string.accountAlreadyRegisteredErrorMessage
            15 -> R.string.invalidNetworkDomainErrorMessage
            16 -> R.string.invalidAppKeyErrorMessage
            20 -> R.string.changeDeviceMessage
            25 -> R.string.invalidPasswordErrorMessage.also {
                logAuthError(".nsInvalidPassword", response.reason)
            }
            // Only this branch records an app_error analytics event. Both 5 and 24 show the
            // generic network text; the server refused the session, so the app signs out.
            in SESSION_REFUSED -> R.string.defaultNetworkErrorMessage.also {
                // The sign-out event is sent during the lookup itself, before the text is returned
                // to the caller.
                Bootstrapper.getEventBus().sendEvent(DisableConnectedAppsAndSignOut())
                logAuthError(".nsInvalidToken", "")
                val bundle = Bundle()
                bundle.putString("app_error_reason", "ns_invalid_token")

                ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", bundle)
            }
            27 -> R.string.nonExistentUserErrorMessage
            29 -> R.string.invalidEmailAddressErrorMessage
            30 -> R.string.invalidRegistrationErrorMessage
            37 -> R.string.errorVersionCheckFailed
            50, 52 -> R.string.invalidAccountRegionErrorMessage
            51 -> R.string.professionalAccountAlreadyRegisteredErrorMessage
            // For 411 and 429, the data code chooses which password or lockout rule to show. For
            // example, status 429 with code 60 gives loginFailure_ruleLockout. Null data or an
            // unlisted code falls back to the unexpected-error text.
            411, 429 -> when (response.data?.code) {
                12 -> R.string.createNewPassword_ruleContext
                15 -> R.string.createNewPassword_ruleRepeat
                16 -> R.string.createNewPassword_ruleSequential
                17 -> R.string.createNewPassword_ruleDictionary
                60 -> R.string.loginFailure_ruleLockout
                else -> R.string.errorMsgUnexpected
            }
            else -> R.string.errorMsgUnexpected
        }
        // The string is resolved in whatever locale the application is using at that moment.
        return ServiceDirectory.INSTANCE.application.getString(resourceId)
    }

    /**
     * The OS release is read on each access, while the app version part is fixed text.
     */
    @JvmStatic
    val fullVersion: String
        get() = "Android/${Build.VERSION.RELEASE}/" + "FSL3/3.6.3.11602"

    // Authentication errors are not reported anywhere.
    private fun logAuthError(eventId: String, value: String?) {
    }
}
