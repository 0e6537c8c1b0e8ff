package com.renlalio.trident.app.services.numera

import retrofit2.http.Body
import retrofit2.http.POST

/** The account server's web API (Retrofit); the base URL is the system configuration's newYuUrl. */
interface NumeraWebApi {

    /** The server's answer: a status code (0 is success) and the call's result. */
    class NumeraResponse<T>(val status: Int = 0, val result: T? = null)

    /** The profile fields sent with the user's domain data (e.g. the active sensor). */
    class DomainDataUpdateParameters {
        var domain: String? = null
        var gatewayType: String? = null
        var domainData: String? = null
        var userToken: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var guardianFirstName: String? = null
        var guardianLastName: String? = null
        var dateOfBirth: String? = null
    }

    @POST("user/domaindata")
    suspend fun updateProfileDomainData(@Body parameters: DomainDataUpdateParameters): NumeraResponse<Any>
}
