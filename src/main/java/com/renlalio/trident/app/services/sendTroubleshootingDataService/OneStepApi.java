/*
 * Retrofit interface for sending troubleshooting logs. getAccessToken posts a form and yields a
 * token, and uploadLog sends the zipped log with an Authorization header, so an upload needs a
 * token first. Both return Call, so the caller chooses whether to run them synchronously or
 * asynchronously. Companion holds the result codes that UploadLogResponse.Code is compared
 * against.
 */
package com.renlalio.trident.app.services.sendTroubleshootingDataService;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

import okhttp3.RequestBody;

import com.google.gson.annotations.SerializedName;

import retrofit2.Call;

public interface OneStepApi {
    // Qualified so the field name does not refer to itself in its own initializer
    Companion Companion = OneStepApi.Companion.$$INSTANCE;

    /**
     * Sends assertion and grant_type as form fields to a path relative to the base URL.
     */
    @FormUrlEncoded
    @POST("oauth2/token")
    Call<GetAccessTokenResponse> getAccessToken(@Field("assertion") String assertion, @Field("grant_type") String grantType);

    /**
     * Header values are sent exactly as passed, so any scheme prefix for Authorization must
     * already be in the string; the body bytes go out unchanged.
     */
    @POST("apexrest/UploadZipLogs")
    Call<UploadLogResponse> uploadLog(@Header("Authorization") String bearer, @Header("FileName") String fileName, @Body RequestBody body);

    /**
     * CODE_SUCCESS starts at 0 and CODE_UNAUTHORIZED at 1; both are static and mutable, so a
     * setter changes them for every caller in the process.
     */
    public final class Companion {
        static final Companion $$INSTANCE = new Companion();
        private static int CODE_SUCCESS;
        private static int CODE_UNAUTHORIZED = 1;

        private Companion() {
        }

        public final int getCODE_SUCCESS() {
            return CODE_SUCCESS;
        }

        public final void setCODE_SUCCESS(int i) {
            CODE_SUCCESS = i;
        }

        public final int getCODE_UNAUTHORIZED() {
            return CODE_UNAUTHORIZED;
        }

        public final void setCODE_UNAUTHORIZED(int i) {
            CODE_UNAUTHORIZED = i;
        }
    }

    /**
     * Gson fills Code and Message from the JSON keys of the same names. A reply without Code
     * leaves it at 0, which equals CODE_SUCCESS while that keeps its default.
     */
    public static final class UploadLogResponse {
        @SerializedName("Code")
        private int Code;
        @SerializedName("Message")
        private String Message;

        public final int getCode() {
            return this.Code;
        }

        public final void setCode(int i) {
            this.Code = i;
        }

        public final String getMessage() {
            return this.Message;
        }

        public final void setMessage(String message) {
            this.Message = message;
        }
    }

    /**
     * access_token and token_type map to these fields; a key missing from the reply leaves its
     * field null.
     */
    public static final class GetAccessTokenResponse {
        @SerializedName("access_token")
        private String accessToken;
        @SerializedName("token_type")
        private String tokenType;

        public final String getAccessToken() {
            return this.accessToken;
        }

        public final void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public final String getTokenType() {
            return this.tokenType;
        }

        public final void setTokenType(String tokenType) {
            this.tokenType = tokenType;
        }
    }
}
