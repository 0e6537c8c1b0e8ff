package com.renlalio.trident.app.core.appConfig

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * The labeling server's asset list: for each document, the path of its zip and of its version,
 * relative to the server's base URL.
 */
data class AssetListConfig(
    val termsOfUse: String = "",
    val termsOfUseVersion: String = "",
    val privacyNotice: String = "",
    val privacyNoticeVersion: String = "",
    val hipaa: String = "",
    val hipaaVersion: String = "",
    val phoneWarnings: String = "",
    val phoneWarningsVersion: String = "",
    val quickStartGuide: String = "",
    val quickStartGuideVersion: String = "",
    val quickReferenceGuide: String = "",
    val quickReferenceGuideVersion: String = "",
    val safetyInformation: String = "",
    val safetyInformationVersion: String = "",
    val productInsert: String = "",
    val productInsertVersion: String = "",
    val manualMg: String = "",
    val manualMgVersion: String = "",
    val manualMmol: String = "",
    val manualMmolVersion: String = "",
    @SerializedName("messagingAllowList") val braze: String = ""
) {
    /**
     * The same list with every "{locale}" in its paths replaced by the app's locale (a language
     * tag such as "en-US"), so each document is fetched in the language the app shows.
     */
    fun updateLocalePlaceholders(context: Context): AssetListConfig {
        val locale = context.resources.configuration.locales[0].toLanguageTag()
        // Gson leaves a field absent from the JSON null despite its Kotlin type, hence the "?.".
        fun String?.filled(): String = this?.replace(LOCALE_PLACEHOLDER, locale) ?: ""
        return AssetListConfig(
            termsOfUse = termsOfUse.filled(),
            termsOfUseVersion = termsOfUseVersion.filled(),
            privacyNotice = privacyNotice.filled(),
            privacyNoticeVersion = privacyNoticeVersion.filled(),
            hipaa = hipaa.filled(),
            hipaaVersion = hipaaVersion.filled(),
            phoneWarnings = phoneWarnings.filled(),
            phoneWarningsVersion = phoneWarningsVersion.filled(),
            quickStartGuide = quickStartGuide.filled(),
            quickStartGuideVersion = quickStartGuideVersion.filled(),
            quickReferenceGuide = quickReferenceGuide.filled(),
            quickReferenceGuideVersion = quickReferenceGuideVersion.filled(),
            safetyInformation = safetyInformation.filled(),
            safetyInformationVersion = safetyInformationVersion.filled(),
            productInsert = productInsert.filled(),
            productInsertVersion = productInsertVersion.filled(),
            manualMg = manualMg.filled(),
            manualMgVersion = manualMgVersion.filled(),
            manualMmol = manualMmol.filled(),
            manualMmolVersion = manualMmolVersion.filled(),
            braze = braze.filled()
        )
    }

    private companion object {
        const val LOCALE_PLACEHOLDER = "{locale}"
    }
}
