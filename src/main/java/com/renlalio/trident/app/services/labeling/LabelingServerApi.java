/*
 * Retrofit interface for the labeling server. Each method taking a Continuation is the Java form
 * of a Kotlin suspend function: Retrofit runs the GET and resumes the caller with the converted
 * body or Response. getAssetListJson fills a path template, while every other call takes a full
 * @Url that replaces the base URL. Document downloads stream their bodies, and their version calls
 * return plain strings. The string constants appear twice, on the interface and on Companion, with
 * equal values.
 */
package com.renlalio.trident.app.services.labeling;

import com.renlalio.trident.app.core.appConfig.AssetListConfig;
import com.renlalio.trident.app.core.appConfig.SystemConfiguration;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import kotlin.coroutines.Continuation;

import okhttp3.ResponseBody;

import retrofit2.Response;

public interface LabelingServerApi {
    /**
     * Interface fields are implicitly public static final; Companion repeats every value, so a
     * change here must be matched there or the two routes will disagree.
     */
    String AGREEMENT = "Agreement";
    String AGREEMENT_TYPE_HIPAA = "hipaa";
    String AGREEMENT_TYPE_PHONE_WARNINGS = "phone_warnings";
    String AGREEMENT_TYPE_PN = "privacy_notice";
    String AGREEMENT_TYPE_TOU = "terms_of_use";
    String ANDROID_LABELING = "Android/Labeling";
    String ANDROID_MANUAL = "Android/Manual";
    String FSLIBRELINK = "FSLibre3_";
    String FSLIBRELINK_ANDROID = "FSLibre3_Android";
    String LABELING_SERVER_URL = "https://labeling.example";
    String LABELING_TYPE_PRODUCT_INSERT = "product_insert";
    String LABELING_TYPE_QRG = "quick_reference_guide";
    String LABELING_TYPE_QSG = "quick_start_guide";
    String LABELING_TYPE_SAFETY_INFORMATION = "safety_information";
    String USER_GUIDE = "USER_GUIDE";

    /**
     * The value replaces {assetListPath} and is resolved against the base URL of the Retrofit
     * instance, so the final address depends on how that instance was built.
     */
    @GET("{assetListPath}")
    Object getAssetListJson(@Path("assetListPath") String assetListPath, Continuation<? super AssetListConfig> continuation);

    @GET
    Object getConfigJson(@Url String url, Continuation<? super SystemConfiguration> continuation);

    @GET
    @Streaming
    Object getAgreement(@Url String url, Continuation<? super Response<ResponseBody>> continuation);

    /**
     * The version comes back as a bare String, so it can be compared with a stored one before the
     * streamed document is fetched again.
     */
    @GET
    Object getAgreementVersion(@Url String url, Continuation<? super String> continuation);

    @GET
    @Streaming
    Object getLabeling(@Url String url, Continuation<? super Response<ResponseBody>> continuation);

    @GET
    Object getLabelingVersion(@Url String url, Continuation<? super String> continuation);

    @GET
    @Streaming
    Object getManual(@Url String url, Continuation<? super Response<ResponseBody>> continuation);

    @GET
    Object getManualVersion(@Url String url, Continuation<? super String> continuation);

    /**
     * Wrapped in Response, so a non-2xx status arrives as a value to inspect rather than an
     * HttpException thrown from the suspend call.
     */
    @GET
    Object getBrazeWhiteListJson(@Url String url, Continuation<? super Response<String>> continuation);

    // Qualified so the field name does not refer to itself in its own initializer
    Companion Companion = LabelingServerApi.Companion.INSTANCE;

    /**
     * Singleton holder with the same constants as the interface, reached through the interface's
     * Companion field.
     */
    final class Companion {
        static final Companion INSTANCE = new Companion();

        public static final String LABELING_SERVER_URL = "https://labeling.example";

        public static final String AGREEMENT_TYPE_TOU = "terms_of_use";
        public static final String AGREEMENT_TYPE_PN = "privacy_notice";
        public static final String AGREEMENT_TYPE_HIPAA = "hipaa";
        public static final String AGREEMENT_TYPE_PHONE_WARNINGS = "phone_warnings";

        public static final String LABELING_TYPE_QSG = "quick_start_guide";
        public static final String LABELING_TYPE_QRG = "quick_reference_guide";
        public static final String LABELING_TYPE_SAFETY_INFORMATION = "safety_information";
        public static final String LABELING_TYPE_PRODUCT_INSERT = "product_insert";
        public static final String ANDROID_LABELING = "Android/Labeling";
        public static final String ANDROID_MANUAL = "Android/Manual";
        public static final String AGREEMENT = "Agreement";
        public static final String USER_GUIDE = "USER_GUIDE";
        public static final String FSLIBRELINK = "FSLibre3_";
        public static final String FSLIBRELINK_ANDROID = "FSLibre3_Android";

        /**
         * Private, so INSTANCE stays the only object.
         */
        private Companion() {
        }
    }
}
