package com.renlalio.trident.app.core.appConfig

import android.content.Context
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the configuration, writes it into the database, then logs session details.
 */
internal object  AppConfigSetup : IAppConfigSetup {
    private val TAG = this::class.java.name

    private fun populateDatabaseWithConfigs(
        configLoader: AppConfigLoader,
        isFromUpdate :Boolean
    ): AppConfigJsonResult {
        // Try to initialize the database configuration
        return try {
            // An update refreshes the static user settings, while a fresh load rebuilds the whole
            // config.
            if (isFromUpdate){
                configLoader.setUpdatedUserSettingsStatic()
            }
            else
                configLoader.rebuildConfig()

            // Any exception from the rebuild or either server load becomes a Failure, so later
            // steps are skipped.
            configLoader.loadAssetConfigFromServer()

            configLoader.loadConfigFromServer()
            // The system configuration read before the load (empty on a first run) is read afresh.
            AppConfig.retrieveSystemConfiguration(true)
            AppConfigJsonResult.Success
        } catch (e: Exception) {
            // Failure case: send a failure result with the exception details
            AppConfigJsonResult.Failure(e)
        }
    }


    /**
     * All fetching and database work runs on the IO dispatcher.
     */
    override suspend fun loadConfig(context: Context , update: Boolean ): AppConfigJsonResult {
        return withContext(Dispatchers.IO) {
            // Load static and dynamic configuration using RequestAppConfig
            val requestAppConfig = RequestAppConfig(context)
            var result: AppConfigJsonResult = requestAppConfig.getStaticAndDynamicConfig()
            // Check the result of loading static and dynamic configuration
            when (result) {
                is AppConfigJsonResult.Success -> {
                    // If successful, populate the database with the loaded configuration
                    result = populateDatabaseWithConfigs(AppConfigLoader(requestAppConfig),update)
                    // Runs after population whatever its result, so it also logs when population
                    // failed.
                    logSessionEntry(context)
                }
                is AppConfigJsonResult.Failure, is AppConfigJsonResult.FailureRemote -> {}
            }

            // Return the result of the configuration loading process
            result
        }
    }

    private fun logSessionEntry(context: Context) {
        val countryName = AppCountryResolver.resolveCountryName(context ,AppPreferences.getCountryCode())
        CustomLogcat.fullInfoLog {"--------------------------------------------------" }
        CustomLogcat.fullInfoLog {"Software Full Version :  3.6.3.11602" }
        CustomLogcat.fullInfoLog {"CountryName : ${countryName}" }
        CustomLogcat.fullInfoLog {"--------------------------------------------------" }
    }


}
