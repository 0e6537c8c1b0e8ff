package com.renlalio.trident.app.services.numera

import com.renlalio.trident.app.util.AppPreferences

/** Shared pieces of the account server calls: request headers and error text of a failed reply. */
object NumeraApiUtil {

    @JvmStatic
    fun getNumeraApiHeaders(): MutableMap<String, String> = mutableMapOf(
        "Content-Type" to "application/json",
        "Accept-Language" to AppPreferences.getDeviceCountry()
    )

    @JvmStatic
    fun getErrorMessage(response: NumeraWebApi.NumeraResponse<*>): String =
        "Server status ${response.status}"
}
