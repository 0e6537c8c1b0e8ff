/*
 * Downloads labeling documents, a user manual and agreement documents from a distribution server
 * and keeps them as extracted HTML under the app's files directory, with the stored version of
 * each kept through labelingUtil. Each public fetch compares a remote version, read from an
 * asset-list path, with the locally recorded version. When they match and the directory still
 * exists it reuses the cached files. Otherwise it saves a downloaded zip to a temporary file,
 * extracts it, records the new version and removes the older directory. Labeling and manual
 * lookups log failures and fall back to cached content, while agreement downloads rethrow them.
 */
package com.renlalio.trident.app.services.labeling

import android.content.Context
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigRetriever
import com.renlalio.trident.app.core.appConfig.AssetListConfig
import com.renlalio.trident.app.core.appConfig.SystemConfiguration
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.DeviceStorageFullException
import com.renlalio.trident.app.util.FileExtractor
import com.renlalio.trident.app.util.ZipExtractor
import org.apache.commons.io.FileUtils
import retrofit2.HttpException
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The only in-memory state is the lazy asset-list config and the retriever. Versions live in
 * labelingUtil, and the document files live under context.filesDir.
 */
class DistributionServerLabelingService(
    private val context: Context,
    private val labelingServerApi: LabelingServerApi,
    private val labelingUtil: LabelingUtil
) : LabelingService {
    /**
     * Loaded on first access from AppConfig, with locale placeholders filled in. If no config
     * exists it throws on each access, because Kotlin's lazy does not cache a failed initializer.
     */
    val assetListConfig: AssetListConfig by lazy {
        AppConfig.retrieveAssetListConfig()?.updateLocalePlaceholders(context)
            ?: throw IllegalStateException("Asset list not found")
    }
    /**
     * Used by the agreement methods to get a fresh asset-list config. They fall back to the lazy
     * assetListConfig when this yields null.
     */
    private var appConfigRetriever = AppConfigRetriever()

    /**
     * No error handling here, so any failure from labelingServerApi reaches the caller.
     */
    override suspend fun getConfigFile(parentNodeName: String): SystemConfiguration? {
        val path = labelingUtil.getAssetListPath(parentNodeName)
        return labelingServerApi.getConfigJson(path)
    }

    /**
     * Picks cache or download from two versions. For example, remote "3" with cached "2" downloads
     * version 3 and then deletes the version-2 directory. Remote null with cached "2" reuses the
     * version-2 directory if it exists. Both null downloads and stores the content as version "1".
     */
    override suspend fun getLabelingResource(labelingType: String): LabelingService.LabelTypeInfo {
        val latestLabelVersion = getLatestLabelingResourceVersion(labelingType)
        // An unrecognized labeling type has no cached version.
        val cachedLabelVersion: String? = when (labelingType) {
            "quick_reference_guide" -> labelingUtil.getQuickReferenceGuideVersion()
            "safety_information" -> labelingUtil.getSafetyInformationVersion()
            "product_insert" -> labelingUtil.getProductInsertVersion()
            "quick_start_guide" -> labelingUtil.getQuickStartGuideVersion()
            else -> null
        }
        return if (latestLabelVersion == null) {
            if (cachedLabelVersion == null) {
                // With neither version known, the content is stored as version "1".
                fetchRemoteLabelingAndCacheIt(labelingType, "1")
            } else {
                // A null remote version means the lookup failed, so the cached version is trusted
                // as is.
                val cachedLabelsDirectory = getLabelDirectory(cachedLabelVersion, labelingType)
                if (cachedLabelsDirectory.exists()) {
                    // toInt assumes versions are numeric strings; any other text throws
                    // NumberFormatException.
                    LabelingService.LabelTypeInfo(
                        AppPreferences.findHtmlPath(cachedLabelsDirectory),
                        cachedLabelVersion.toInt()
                    )
                } else {
                    // The version is recorded but its files are gone, so the same version is
                    // downloaded again.
                    fetchRemoteLabelingAndCacheIt(labelingType, cachedLabelVersion)
                }
            }
        } else if (latestLabelVersion == cachedLabelVersion) {
            val cachedLabelsDirectory = getLabelDirectory(latestLabelVersion, labelingType)
            if (cachedLabelsDirectory.exists()) {
                LabelingService.LabelTypeInfo(
                    AppPreferences.findHtmlPath(cachedLabelsDirectory),
                    latestLabelVersion.toInt()
                )
            } else {
                fetchRemoteLabelingAndCacheIt(labelingType, latestLabelVersion)
            }
        } else {
            // A failed download returns htmlPath null and version -1 rather than throwing.
            val labelVersionInfo = fetchRemoteLabelingAndCacheIt(labelingType, latestLabelVersion)
            // The old directory is removed only when the new download produced an HTML file, so a
            // failure leaves the previous content usable.
            if (labelVersionInfo.htmlPath != null) {
                FileUtils.deleteDirectory(
                    getLabelDirectory(
                        cachedLabelVersion,
                        labelingType
                    )
                )
            }
            labelVersionInfo
        }
    }

    /**
     * Only IOException and HttpException (e.g. 404) are caught; the missing-asset-list exception
     * from assetListConfig reaches the caller.
     */
    override suspend fun getLatestUserManualVersion(uom: String): String? = try {
        // An unknown unit of measure sends an empty path to the server.
        val assetListVersionPath = when (uom) {
            "mg" -> labelingUtil.getAssetListPath(assetListConfig.manualMgVersion)
            "mmol" -> labelingUtil.getAssetListPath(assetListConfig.manualMmolVersion)
            else -> ""
        }
        labelingServerApi.getManualVersion(assetListVersionPath)
    } catch (e: IOException) {
        Logger.error(TAG, "Error LabelingService.getLatestUserManualVersion: ${e.localizedMessage}")
        null
    } catch (e: HttpException) {
        Logger.error(TAG, "Error LabelingService.getLatestUserManualVersion: ${e.localizedMessage}")
        null
    }

    /**
     * Uses this class's own Payloads path builder rather than labelingUtil's, with no suffix
     * added.
     */
    override suspend fun getAssetListConfig(assetListVersion: String): AssetListConfig {
        val assetListPath = getAssetListPath(assetListVersion, "")
        return labelingServerApi.getAssetListJson(assetListPath)
    }

    override suspend fun getLatestLabelingResourceVersion(labelingType: String): String? {
        return try {
            // Each type maps to its version entry in the asset list; an unknown type sends an
            // empty path.
            val assetListVersionPath = when (labelingType) {
                "quick_reference_guide" -> labelingUtil.getAssetListPath(
                    assetListConfig.quickReferenceGuideVersion
                )
                "safety_information" -> labelingUtil.getAssetListPath(
                    assetListConfig.safetyInformationVersion
                )
                "product_insert" -> labelingUtil.getAssetListPath(
                    assetListConfig.productInsertVersion
                )
                "quick_start_guide" -> labelingUtil.getAssetListPath(
                    assetListConfig.quickStartGuideVersion
                )
                else -> ""
            }
            // Any exception, including a missing asset list, becomes null, which
            // getLabelingResource treats as "remote version unknown".
            labelingServerApi.getLabelingVersion(assetListVersionPath)
        } catch (e: Exception) {
            Logger.error(
                TAG,
                "Error LabelingService.getLatestLabelingResourceVersion(): ${e.localizedMessage}"
            )
            null
        }
    }

    /**
     * Runs on the IO dispatcher. For example, cached "3" and remote "4" skip both early returns,
     * pass the space check, unzip into manual/4, record "4", delete manual/3 and return the new
     * HTML path. Cached "4" and remote "4" return at once unless manual/4 has no HTML, in which
     * case it downloads again.
     */
    override suspend fun getUserManual(uom: String): String? = withContext(Dispatchers.IO) {
        var zipFile: File? = null
        val cachedManualVersion = labelingUtil.getManualVersion()
        var latestManualVersion = getLatestUserManualVersion(uom)
        try {
            // With a cached manual, a null remote version (lookup failed) means no download is made;
            // an equal one too, unless its directory is gone (the directory is scoped by app version).
            if (cachedManualVersion != null && latestManualVersion == null) {
                return@withContext AppPreferences.findHtmlPath(getManualDirectory(cachedManualVersion))
            } else if (cachedManualVersion != null && latestManualVersion == cachedManualVersion) {
                // A missing HTML file makes findHtmlPath return null, so execution falls through
                // to a fresh download.
                AppPreferences.findHtmlPath(getManualDirectory(cachedManualVersion))?.let { return@withContext it }
            }

            // a new manual needs at least 100 MB of free space
            if (AppPreferences.getFreeSpace(context) < 104857600L) {
                // Without any cached manual there is nothing to fall back to, so the storage error
                // propagates.
                if (cachedManualVersion == null) {
                    throw DeviceStorageFullException()
                } else {
                    Logger.error(
                        TAG,
                        "Device storage full while attempting to download new user manual, falling back to previous version."
                    )
                    return@withContext AppPreferences.findHtmlPath(getManualDirectory(cachedManualVersion))
                }
            }
            try {
                // Selects the manual archive itself, as opposed to the version entries used by
                // getLatestUserManualVersion.
                val path = when (uom) {
                    "mg" -> labelingUtil.getAssetListPath(assetListConfig.manualMg)
                    "mmol" -> labelingUtil.getAssetListPath(assetListConfig.manualMmol)
                    else -> ""
                }
                val responseBody = labelingServerApi.getManual(path)
                zipFile = AppPreferences.saveResponseToFile(responseBody, null, context)
                // When the remote version is null the directory name is the literal text "null",
                // since Kotlin interpolates null that way.
                val manualDir = getManualDirectory(latestManualVersion)
                AppPreferences.ensureDirectory(manualDir)
                ZipExtractor.unzip(zipFile, manualDir)
                // A null remote version is never recorded, so the stored version stays unchanged.
                if (latestManualVersion != null) {
                    labelingUtil.setManualVersion(latestManualVersion)
                }
                // The old manual is deleted only after the new one has been unzipped and its
                // version recorded, so a failed download or extraction leaves the previous manual
                // in place. A directory of the same version is the new manual itself and stays.
                if (cachedManualVersion != latestManualVersion) {
                    FileUtils.deleteDirectory(getManualDirectory(cachedManualVersion))
                }
                return@withContext AppPreferences.findHtmlPath(manualDir)
            } catch (error: IOException) {
                // Runs only on a first install whose extraction left no HTML. It records "-1" as
                // the manual version and removes the partial directory.
                if (cachedManualVersion == null && AppPreferences.findHtmlPath(
                        getManualDirectory(
                            latestManualVersion
                        )
                    ) == null
                ) {
                    labelingUtil.setManualVersion("-1")
                    FileUtils.deleteDirectory(getManualDirectory(latestManualVersion))
                }
                Logger.error(TAG, "Error LabelingService.getUserManual(): ${error.localizedMessage}")
                // Falls back to the cached manual. When none was cached this looks in the "null"
                // directory and normally yields null.
                return@withContext AppPreferences.findHtmlPath(getManualDirectory(cachedManualVersion))
            }
        } finally {
            // The finally block also runs on every return@withContext, so the temporary zip is
            // removed on every exit path.
            zipFile?.delete()
        }
    }

    override suspend fun getBrazeWhiteList(): String {
        val path = labelingUtil.getAssetListPath(assetListConfig.braze)
        val brazeWhiteList = labelingServerApi.getBrazeWhiteListJson(path)
        // If the response or its body is null, the safe call and Any?.toString() give the text
        // "null" instead of throwing.
        return brazeWhiteList?.body().toString()
    }

    /**
     * Resolves the version to use as the remote one, else the cached one, else it throws. For
     * example, remote "5" with cached "2" downloads 5, deletes directory 2 and returns isNew true.
     * Remote null with cached "2" serves 2 from the cache, downloading it only if its files are
     * missing.
     */
    override suspend fun getLatestAgreementAndCacheIt(
        uom: String,
        whichAgreement: String
    ): LabelingService.AgreementInfo {
        val latestAgreementVersion = getLatestAgreementVersion(uom, whichAgreement)
        // For the privacy notice this is null unless the notice was accepted, which forces a
        // download.
        val cachedAgreementVersion = retrieveCachedVersion(whichAgreement)
        val newAgreementVersion = latestAgreementVersion
            ?: if (cachedAgreementVersion != null) cachedAgreementVersion else throw IllegalStateException(
                "Unable to resolve a valid agreement version"
            )

        Logger.debug(TAG, "Remote Agreement version is: $latestAgreementVersion for $whichAgreement")
        Logger.debug(TAG, "Local Agreement version is: $cachedAgreementVersion for $whichAgreement")

        // Matching versions go through the cache-first path, which reports false as the third
        // AgreementInfo value.
        return if (newAgreementVersion == cachedAgreementVersion) {
            getAgreementInfoFromCacheAndFallBackToRemote(whichAgreement, newAgreementVersion)
        } else {
            val htmlPath = fetchRemoteAgreementsAndCacheIt(whichAgreement, newAgreementVersion)
            // This point is reached only after fetchRemoteAgreementsAndCacheIt succeeded, since it
            // throws on failure. A failed download therefore keeps the old directory.
            if (cachedAgreementVersion != null) {
                FileUtils.deleteDirectory(
                    getAgreementDirectory(
                        cachedAgreementVersion,
                        whichAgreement
                    )
                )
            }
            LabelingService.AgreementInfo(htmlPath, newAgreementVersion.toInt(), true)
        }
    }

    override suspend fun getCachedAgreementPath(
        whichAgreement: String,
        agreementVersion: String
    ): String? {
        // shouldShowMockHTMLPageForAgreements returns false for every input, so the stored
        // agreement directory is read.
        return if (shouldShowMockHTMLPageForAgreements(agreementVersion, whichAgreement)) {
            createMockPage(agreementVersion, whichAgreement).htmlPath
        } else {
            AppPreferences.findHtmlPath(getAgreementDirectory(agreementVersion, whichAgreement))
        }
    }

    /**
     * uom is used only in the log message; the path depends on agreementType alone.
     */
    override suspend fun getLatestAgreementVersion(uom: String?, agreementType: String): String? {
        return try {
            // Prefers a freshly retrieved config and uses the lazy one only when this is null.
            val config = appConfigRetriever.getAssetListConfig()?.updateLocalePlaceholders(context)
            val assetListVersionPath =
                getAgreementVersionAssetPath(agreementType, config ?: assetListConfig)
            // Any exception, including an unrecognized agreement type or a missing asset list, is
            // logged and turned into null.
            labelingServerApi.getAgreementVersion(assetListVersionPath)
        } catch (e: Exception) {
            Logger.error(
                TAG,
                "labelingServerApi.getAgreementVersion($uom, $agreementType) failed: ${e.localizedMessage}"
            )
            null
        }
    }

    companion object {
        /**
         * javaClass here is the companion object's class, so the tag is that class's name.
         */
        private val TAG = javaClass.name

        /**
         * These values are read once when the companion is initialized and are not refreshed
         * afterwards.
         */
        private val APP_VERSION = AppPreferences.appVersion()
        private val APP_COUNTRY = AppPreferences.appCountry()
        private val APP_VERSION_ASSETLIST = AppPreferences.appVersionAssetlist()
    }

    /**
     * Unknown agreement types throw here instead of returning null, so callers must pass one of
     * the four names.
     */
    private fun retrieveCachedVersion(whichAgreement: String): String? {
        return when (whichAgreement) {
            "phone_warnings" -> labelingUtil.getAgreementPhoneWarningsVersion()
            "hipaa" -> labelingUtil.getAgreementHipaaVersion()
            "terms_of_use" -> labelingUtil.getAgreementTouVersion()
            "privacy_notice" -> cachedVersionPNIfAccept()
            else -> throw IllegalArgumentException("Unrecognized agreement type $whichAgreement")
        }
    }

    /**
     * Failures after the space check are logged and reported as LabelTypeInfo(null, -1). The
     * storage exception is thrown before the try block and so reaches the caller.
     */
    private suspend fun fetchRemoteLabelingAndCacheIt(
        labelingType: String,
        newLabelsVersion: String
    ): LabelingService.LabelTypeInfo = withContext(Dispatchers.IO) {
        var zipFile: File? = null
        // at least 5 MB of free space is required
        val sufficientSpace = AppPreferences.getFreeSpace(context) >= 5242880L
        if (!sufficientSpace) {
            throw DeviceStorageFullException()
        }
        try {
            val path = when (labelingType) {
                "quick_reference_guide" -> labelingUtil.getAssetListPath(
                    assetListConfig.quickReferenceGuide
                )
                "safety_information" -> labelingUtil.getAssetListPath(
                    assetListConfig.safetyInformation
                )
                "product_insert" -> labelingUtil.getAssetListPath(
                    assetListConfig.productInsert
                )
                "quick_start_guide" -> labelingUtil.getAssetListPath(
                    assetListConfig.quickStartGuide
                )
                else -> ""
            }
            // The archive path comes from the document entry of the asset list, not from its
            // version entry.
            val responseBody = labelingServerApi.getLabeling(path)
            zipFile = AppPreferences.saveResponseToFile(responseBody, null, context)
            val labelDir = getLabelDirectory(newLabelsVersion, labelingType)
            AppPreferences.ensureDirectory(labelDir)
            // Labeling archives go through FileExtractor, while the manual uses ZipExtractor.
            FileExtractor.extract(zipFile, labelDir)
            // The version is stored only after extraction succeeded. Unknown types store nothing.
            when (labelingType) {
                "quick_reference_guide" -> labelingUtil.setQuickReferenceGuideVersion(newLabelsVersion)
                "safety_information" -> labelingUtil.setSafetyInformationVersion(newLabelsVersion)
                "product_insert" -> labelingUtil.setProductInsertVersion(newLabelsVersion)
                "quick_start_guide" -> labelingUtil.setQuickStartGuideVersion(newLabelsVersion)
            }
            // Returns a null htmlPath if the archive held no HTML file. The new version is still
            // recorded in that case.
            LabelingService.LabelTypeInfo(AppPreferences.findHtmlPath(labelDir), newLabelsVersion.toInt())
        } catch (ex: Exception) {
            Logger.error(
                TAG,
                "Error LabelingService.fetchRemoteLabelingAndCacheIt(): ${ex.localizedMessage}"
            )
            LabelingService.LabelTypeInfo(null, -1)
        } finally {
            // Removes the temporary zip whether the download succeeded or failed.
            zipFile?.delete()
        }
    }

    private fun getLabelingServerDebugEnvSuffix(path: String): String {
        val prefsStore = AppPreferences.AppPreferencesBuilder().build()
        val key = prefsStore.getString(
            "PREFKEY_DEBUG_DRAWER_LABELING_SERVER_OPTION",
            "DEFAULT"
        )

        return if (key != null) {
            when (key) {
                "DEVELOPMENT" -> "_Development"
                "INTEGRATION" -> "_Integration"
                "PREPROD" -> "_PreProduction"
                "PRODUCTION" -> "_Production"
                "DEFAULT" -> path
                else -> path
            }
        } else {
            path
        }
    }

    /**
     * The same two reads are repeated in the return line. Only an acceptance flag that is exactly
     * true yields a version; false or null both give null.
     */
    private fun cachedVersionPNIfAccept(): String? {
        val bootstrapper = Bootstrapper
        val isPnAgreementAccepted = bootstrapper.agreementsManager.hasAcceptedPrivacyNotice
        val cachedPnVersion = labelingUtil.getAgreementPnVersion()
        Logger.debug(TAG, "PN Agreement Accept=$isPnAgreementAccepted version=$cachedPnVersion")
        return if (bootstrapper.agreementsManager.hasAcceptedPrivacyNotice != true) null else labelingUtil.getAgreementPnVersion()
    }

    /**
     * Returns false for every input.
     */
    private fun shouldShowMockHTMLPageForAgreements(
        agreementVersion: String,
        whichAgreement: String
    ): Boolean {
        return false
    }

    /**
     * Builds a generated page in the label directory for the given version and type and reports
     * version 0.
     */
    private fun createMockPage(
        agreementVersion: String,
        whichAgreement: String
    ): LabelingService.LabelTypeInfo {
        val mockLabelDir = getLabelDirectory(agreementVersion, whichAgreement)
        AppPreferences.ensureDirectory(mockLabelDir)
        AppPreferences.copyFileInto(
            createHtmlFile(whichAgreement, agreementVersion).path,
            "guide.html",
            mockLabelDir.path
        )
        return LabelingService.LabelTypeInfo(
            AppPreferences.findHtmlPath(mockLabelDir),
            0
        )
    }

    @Suppress("SameParameterValue")
    private fun createHtmlFile(
        agreementType: String,
        version: String
    ): File {

        // Lists country, unit of measure, document type and version, filled in at call time.
        val htmlPage = """
        <html>
        <body>
            App Name: FSLibre App <br/ > <br/ >
        OS: Android <br/ > <br/ >
        AppVersion: 3.0 <br/ > <br/ >
        CountryCode: $APP_COUNTRY <br/ > <br/ >
        UOM: ${SettingsManager.uom()} <br/ ><br/ >
        Document : $agreementType  <br/ > <br/ >
        Version: $version<br/ > <br/ >
        Source: Local 
        </body>
        </html>
          """

        // The file is written into the label directory, so that directory must already exist;
        // createMockPage ensures it first.
        val agreementsDirectory = getLabelDirectory(version, agreementType)
        val htmlFile = File(agreementsDirectory, "guide.html")
        htmlFile.writeText(htmlPage, Charset.defaultCharset())
        return htmlFile
    }

    /**
     * Unlike the labeling download, every failure is logged and rethrown, and a missing HTML file
     * after extraction is also an error.
     */
    private suspend fun fetchRemoteAgreementsAndCacheIt(
        whichAgreement: String,
        newAgreementVersion: String
    ): String = withContext(Dispatchers.IO) {
        var zipFile: File? = null
        // at least 5 MB of free space is required
        val sufficientSpace = AppPreferences.getFreeSpace(context) >= 5242880L
        if (!sufficientSpace) {
            throw DeviceStorageFullException()
        }
        try {
            // Shadows the class property with a fresh config when one is available, so the path
            // follows the latest asset list.
            val assetListConfig = appConfigRetriever.getAssetListConfig()?.updateLocalePlaceholders(context)
                ?: this@DistributionServerLabelingService.assetListConfig

            val path = getAgreementAssetPath(whichAgreement, assetListConfig)
            val responseBody = labelingServerApi.getAgreement(path)
            zipFile = AppPreferences.saveResponseToFile(responseBody, null, context)
            val agreementDir = getAgreementDirectory(newAgreementVersion, whichAgreement)
            AppPreferences.ensureDirectory(agreementDir)
            FileExtractor.extract(zipFile, agreementDir)
            // Stores the version and then notifies AgreementsManager that the agreement changed.
            // An unknown type stores nothing, but getAgreementAssetPath has already rejected such
            // types.
            when (whichAgreement) {
                "privacy_notice" -> {
                    labelingUtil.setAgreementPnVersion(newAgreementVersion)
                    AgreementsManager.markPrivacyNoticeUpdated()
                }
                "terms_of_use" -> {
                    labelingUtil.setAgreementTouVersion(newAgreementVersion)
                    AgreementsManager.markTermsOfUseNoticeUpdated()
                }
                "hipaa" -> {
                    labelingUtil.setAgreementHipaaVersion(newAgreementVersion)
                    AgreementsManager.markHipaaNoticeUpdated()
                }
                "phone_warnings" -> {
                    labelingUtil.setAgreementPhoneWarningsVersion(newAgreementVersion)
                    AgreementsManager.markPhoneWarningsNoticeUpdated()
                }
            }
            AppPreferences.findHtmlPath(agreementDir)
                ?: throw IllegalStateException("Cache was not created successfully")
        } catch (ex: Exception) {
            Logger.error(
                TAG,
                "LabelingService.fetchRemoteAgreementsAndCacheIt(): ${ex.localizedMessage}"
            )
            // Rethrowing makes getLatestAgreementAndCacheIt fail instead of returning a missing
            // path.
            throw ex
        } finally {
            zipFile?.delete()
        }
    }

    private suspend fun getAgreementInfoFromCacheAndFallBackToRemote(
        whichAgreement: String,
        agreementVersion: String
    ): LabelingService.AgreementInfo {
        // Downloads only when the cached directory has no HTML, then reports the agreement as not
        // new.
        val htmlPath = getCachedAgreementPath(whichAgreement, agreementVersion)
            ?: fetchRemoteAgreementsAndCacheIt(whichAgreement, agreementVersion)
        return LabelingService.AgreementInfo(htmlPath, agreementVersion.toInt(), false)
    }

    /**
     * For example, an asset-list name "list" gives
     * "Payloads/Mobile/FSLibre3/Android/Assets/<asset-list version>/list.json".
     */
    private fun getAssetListPath(assetListFileName: String, suffix: String) =
        "Payloads/Mobile/FSLibre3/Android/Assets/$APP_VERSION_ASSETLIST/$assetListFileName$suffix.json".also {
            Logger.debug(TAG, "Asset-list download path->$it")
        }

    /**
     * Manuals are scoped by app version, so after an app update a cached version number finds no
     * directory and triggers a download.
     */
    private fun getManualDirectory(manualVersion: String?): File {
        val filesDir = context.filesDir.path
        return File("$filesDir/$APP_VERSION/manual/$manualVersion")
    }

    /**
     * Agreement directories are not scoped by app version, unlike the manual directory.
     */
    private fun getAgreementDirectory(agreementVersion: String?, whichAgreement: String): File {
        val filesDir = context.filesDir.path
        return File("$filesDir/$whichAgreement/$agreementVersion")
    }

    /**
     * Shares the files-directory layout with agreements, keyed by document type and then version.
     */
    private fun getLabelDirectory(labelVersion: String?, labelingType: String): File {
        val filesDir = context.filesDir.path
        return File("$filesDir/$labelingType/$labelVersion")
    }

    /**
     * Maps each agreement type to its document entry in the given config; used for downloads.
     */
    private fun getAgreementAssetPath(whichAgreement: String, assetListConfig: AssetListConfig): String {
        return when (whichAgreement) {
            "privacy_notice" -> labelingUtil.getAssetListPath(
                assetListConfig.privacyNotice
            )
            "terms_of_use" -> labelingUtil.getAssetListPath(assetListConfig.termsOfUse)
            "hipaa" -> labelingUtil.getAssetListPath(assetListConfig.hipaa)
            "phone_warnings" -> labelingUtil.getAssetListPath(
                assetListConfig.phoneWarnings
            )
            else -> throw IllegalArgumentException("Unrecognized agreement type $whichAgreement")
        }
    }

    /**
     * Maps each agreement type to its version entry; used by getLatestAgreementVersion.
     */
    private fun getAgreementVersionAssetPath(
        agreementType: String,
        assetListConfig: AssetListConfig
    ): String {
        return when (agreementType) {
            "privacy_notice" -> labelingUtil.getAssetListPath(
                assetListConfig.privacyNoticeVersion
            )
            "terms_of_use" -> labelingUtil.getAssetListPath(
                assetListConfig.termsOfUseVersion
            )
            "hipaa" -> labelingUtil.getAssetListPath(assetListConfig.hipaaVersion)
            "phone_warnings" -> labelingUtil.getAssetListPath(
                assetListConfig.phoneWarningsVersion
            )
            else -> throw IllegalArgumentException("Unrecognized agreement type $agreementType")
        }
    }

}
