package com.renlalio.trident.app.services.labeling

import com.renlalio.trident.app.core.appConfig.AssetListConfig
import com.renlalio.trident.app.core.appConfig.SystemConfiguration

/**
 * The labeling/distribution server as the app uses it: the asset list, the system configuration,
 * and the agreements, labeling and manuals it caches on the phone.
 */
interface LabelingService {
    suspend fun getConfigFile(parentNodeName: String): SystemConfiguration?
    suspend fun getAssetListConfig(assetListVersion: String): AssetListConfig
    suspend fun getLabelingResource(labelingType: String): LabelTypeInfo
    suspend fun getLatestLabelingResourceVersion(labelingType: String): String?
    suspend fun getLatestUserManualVersion(uom: String): String?
    suspend fun getUserManual(uom: String): String?
    suspend fun getBrazeWhiteList(): String
    suspend fun getLatestAgreementAndCacheIt(uom: String, whichAgreement: String): AgreementInfo
    suspend fun getCachedAgreementPath(whichAgreement: String, agreementVersion: String): String?
    suspend fun getLatestAgreementVersion(uom: String?, agreementType: String): String?

    /** A cached labeling document: its html file (null when it could not be had) and version. */
    data class LabelTypeInfo(val htmlPath: String?, val version: Int)

    /** A cached agreement: its html file, version, and whether it was downloaded anew. */
    data class AgreementInfo(val htmlPath: String?, val version: Int, val updated: Boolean)
}
