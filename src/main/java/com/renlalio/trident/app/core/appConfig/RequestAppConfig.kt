package com.renlalio.trident.app.core.appConfig

import android.content.Context
import com.google.gson.Gson
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.labeling.LabelingServerApi
import kotlinx.coroutines.runBlocking

/**
 * Fetches the configuration the loader stores: the static user settings that ship with the app,
 * and the asset list and system configuration from the labeling server.
 */
class RequestAppConfig(private val context: Context) {
    private var userSettings: UserSettings? = null
    private var assetListConfig: AssetListConfig? = null
    private var systemConfiguration: SystemConfiguration? = null

    /** Success only when the static settings were read and the server answered both requests. */
    internal fun getStaticAndDynamicConfig(): AppConfigJsonResult {
        try {
            userSettings = context.assets.open(AppConfigConstants.BUILD_CONFIG_FILE).reader().use {
                Gson().fromJson(it, UserSettings::class.java)
            }
        } catch (e: Exception) {
            return AppConfigJsonResult.Failure(e)
        }
        return try {
            val labelingService = ServiceDirectory.INSTANCE.labelingService
            runBlocking {
                assetListConfig = labelingService.getAssetListConfig(LabelingServerApi.FSLIBRELINK_ANDROID)
                systemConfiguration = labelingService.getConfigFile(AppConfigConstants.ANDROID_JSON)
            }
            AppConfigJsonResult.Success
        } catch (e: Exception) {
            AppConfigJsonResult.FailureRemote(e)
        }
    }

    fun getAssetListConfigJSON(): AssetListConfig? = assetListConfig

    fun getSystemConfigJSON(addToDB: Boolean): SystemConfiguration? = systemConfiguration

    fun getUserSettingJSON(isUpdate: Boolean): UserSettings? = userSettings
}
