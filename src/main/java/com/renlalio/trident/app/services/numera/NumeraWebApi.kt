package com.renlalio.trident.app.services.numera

import retrofit2.http.Body
import retrofit2.http.HeaderMap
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

    /** One queued record to upload: its queue token (id), record number and storage key name. */
    class UploadRecord(val token: Int, val recordNumber: Long, val recordType: String)

    class UploadParameters(val userToken: String?, val records: List<UploadRecord>)

    /** The queue tokens the server stored. */
    class UploadResult(val tokens: List<Int> = emptyList())

    @POST("upload/records")
    suspend fun uploadRecords(@Body parameters: UploadParameters): NumeraResponse<UploadResult>

    class ServerStatusParameters(val userToken: String?)

    /** The account's sensor transition status is the response's status (0 normal, 20 attention). */
    @POST("user/serverstatus")
    suspend fun requestServerStatus(@Body parameters: ServerStatusParameters): NumeraResponse<Any>

    /** The device details the server rates for phone/OS compatibility. */
    class GetConfigParameters {
        var country: String? = null
        var appVersion: String? = null
        var deviceModel: String? = null
        var deviceManufacturer: String? = null
        var domain: String? = null
        var gatewayType: String? = null
    }

    /** The app's rating: action is the status value, actionCode the reason. */
    class CompatibilityApp(val action: String? = null, val actionCode: String? = null)

    class Compatibility(val app: CompatibilityApp? = null)

    class GetConfigResult(val compatibility: Compatibility? = null)

    @POST("config")
    suspend fun getConfig(
        @HeaderMap headers: Map<String, String>,
        @Body parameters: GetConfigParameters
    ): NumeraResponse<GetConfigResult>
}
