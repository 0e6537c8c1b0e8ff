package com.renlalio.trident.app.core.appConfig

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
)
