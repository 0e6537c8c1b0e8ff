package com.renlalio.trident.app.services.numera

import com.renlalio.trident.app.ui.libreview.data.GenderPOBDetails
import com.renlalio.trident.app.ui.libreview.data.LibreViewConsentsStatus
import com.renlalio.trident.app.upload.model.DeviceSettings
import com.renlalio.trident.app.upload.model.Entry
import org.joda.time.LocalDate
import java.util.Date
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** The account server's web API (Retrofit); the base URL is the system configuration's newYuUrl. */
interface NumeraWebApi {

    /** The server's answer: a status code (0 is success) and the call's result. */
    class NumeraResponse<T>(
        val status: Int = 0,
        val result: T? = null,
        val reason: String? = null,
        val data: ResponseData? = null
    ) {
        val isSuccessful: Boolean
            get() = status == 0
    }

    /** Details of a refused call; code tells why. */
    class ResponseData(val code: Int? = null, val data: ResponseLimit? = null)

    /** The limit a refused call ran into (e.g. the number of attempts allowed). */
    class ResponseLimit(val limit: Int? = null)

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

    /**
     * One queued record to upload: its queue token (id), record number, storage key name and the
     * entry of the stored item (null once that item is gone).
     */
    class UploadRecord(val token: Int, val recordNumber: Long, val recordType: String, val entry: Entry?)

    /** The records of one upload, with the phone's settings at the time. */
    class UploadParameters(val userToken: String?, val records: List<UploadRecord>, val deviceSettings: DeviceSettings)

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

    /** The account the request is about: the user's session token on the user's domain. */
    class GetProfileParameters {
        var domain: String? = null
        var gatewayType: String? = null
        var userToken: String? = null
    }

    /** Ends the session of the token sent. */
    @POST("user/signout")
    suspend fun signOut(
        @HeaderMap headers: Map<String, String>,
        @Body parameters: GetProfileParameters
    ): NumeraResponse<Any>

    /** The credentials and app details of a sign-in. */
    class AuthenticateParameters {
        var domain: String? = null
        var gatewayType: String? = null
        var userName: String? = null
        var password: String? = null
        var setDevice: Boolean = false
        var applicationId: String? = null
        var appCultureCode: String? = null
    }

    /** The signed-in account as the server answers a sign-in or a registration. */
    class AuthenticationResult {
        var userToken: String? = null
        var accountId: String? = null
        var accountID: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var parentFirstName: String? = null
        var parentLastName: String? = null
        var userName: String? = null
        var email: String? = null
        var country: String? = null
        var dateOfBirth: LocalDate? = null
        var culture: String? = null
        var timeZone: String? = null
        var domainData: String? = null
        var minorRule: Int? = null
        var consents: LibreViewConsentsStatus? = null
    }

    @POST("user/authenticate")
    suspend fun authenticateUser(
        @HeaderMap headers: Map<String, String>,
        @Body parameters: AuthenticateParameters
    ): NumeraResponse<AuthenticationResult>

    /** The account a password reset was sent for, and the server's note. */
    class PasswordResetResult(val userName: String? = null, val message: String? = null)

    @FormUrlEncoded
    @POST("user/resetpassword")
    suspend fun resetPassword(
        @HeaderMap headers: Map<String, String>,
        @Field("domain") domain: String,
        @Field("gatewayType") gatewayType: String,
        @Field("userName") userName: String
    ): NumeraResponse<PasswordResetResult>

    /** The account's profile as the server keeps it. */
    class ProfileFetchResult2 {
        var userToken: String? = null
        var accountId: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var guardianFirstName: String? = null
        var guardianLastName: String? = null
        var userName: String? = null
        var email: String? = null
        var country: String? = null
        var dateOfBirth: Date? = null
        var culture: String? = null
        var minorRule: Int? = null
    }

    @POST("user/profile")
    suspend fun getProfile2(
        @HeaderMap headers: Map<String, String>,
        @Body parameters: GetProfileParameters
    ): NumeraResponse<ProfileFetchResult2>

    /** The profile as the user edited it, for the account of the token. */
    class ProfileUpdateParameters2 {
        var domain: String? = null
        var gatewayType: String? = null
        var userToken: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var guardianFirstName: String? = null
        var guardianLastName: String? = null
        var userName: String? = null
        var email: String? = null
        var domainData: String? = null
        var country: String? = null
        var dateOfBirth: Date? = null
        var appCultureCode: String? = null
    }

    @POST("user/profile/update")
    suspend fun updateProfile2(
        @HeaderMap headers: Map<String, String>,
        @Body parameters: ProfileUpdateParameters2
    ): NumeraResponse<ProfileFetchResult2>

    /** The account to delete (by its session token) and its password. */
    class DeleteAccountParameters {
        var domain: String? = null
        var gatewayType: String? = null
        var userToken: String? = null
        var password: String? = null
    }

    @POST("user/delete")
    suspend fun deletePatientAccount(
        @HeaderMap headers: Map<String, String>,
        @Body parameters: DeleteAccountParameters
    ): NumeraResponse<Any>

    /** Which screen a sign-in check is made for. */
    enum class NetworkAPICall {
        AUTHENTICATE_LOGIN,
        AUTHENTICATE_CHANGE_PASSWORD,
        AUTHENTICATE_UPDATE_PROFILE
    }

    /** The session a repeated sign-in check hands out. */
    class AuthenticationResult2 {
        private val userToken: String? = null

        fun getUserToken(): String? = userToken
    }

    /** Checks the password again for the account of the user name or session token sent. */
    @POST("user/authenticate2")
    suspend fun authenticateUser2(
        @HeaderMap headers: Map<String, String>,
        @Body parameters: AuthenticateParameters
    ): NumeraResponse<AuthenticationResult2?>

    /** A new account: the user's details, the agreements and the app that creates it. */
    class RegisterParameters {
        var domain: String? = null
        var gatewayType: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var guardianFirstName: String? = null
        var guardianLastName: String? = null
        var userName: String? = null
        var password: String? = null
        var email: String? = null
        var domainData: String? = null
        var country: String? = null
        var crmAgreement: Boolean = false
        var dateOfBirth: LocalDate? = null
        var applicationId: String? = null
        var appCultureCode: String? = null
        var phoneCultureCode: String? = null
        var consents: LibreViewConsentsStatus? = null
        var details: GenderPOBDetails? = null
    }

    @POST("user/register")
    suspend fun registerUser(
        @HeaderMap headers: Map<String, String?>,
        @Body parameters: RegisterParameters
    ): NumeraResponse<AuthenticationResult>

    /** Whether someone born on dateOfBirth counts as a minor in the user's country. */
    @FormUrlEncoded
    @POST("user/checkminor")
    suspend fun checkMinor(
        @HeaderMap headers: Map<String, String>,
        @Field("gatewayType") gatewayType: String,
        @Field("deviceId") deviceId: String,
        @Field("dateOfBirth") dateOfBirth: String
    ): NumeraResponse<Boolean>

    /** A new password for the account of the token. */
    class ChangePasswordParameters {
        var domain: String? = null
        var gatewayType: String? = null
        var userToken: String? = null
        var userName: String? = null
        var password: String? = null
    }

    class ChangePasswordResult

    @POST("user/changepassword")
    suspend fun changePassword(
        @HeaderMap headers: Map<String, String>,
        @Body parameters: ChangePasswordParameters
    ): NumeraResponse<ChangePasswordResult>

    /** A consent (its type, e.g. "realWorldEvidence", and the answer given) for the account of the token. */
    class GetConsentParameters {
        var domain: String? = null
        var gatewayType: String? = null
        var userToken: String? = null
        var consent: Boolean? = null
        var type: String? = null
    }

    @POST("user/consent")
    suspend fun updateConsent(
        @HeaderMap headers: Map<String, String>,
        @Body parameters: GetConsentParameters
    ): NumeraResponse<Any>
}
