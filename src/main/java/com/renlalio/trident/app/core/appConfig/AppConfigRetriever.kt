/*
 * Reads the app's stored configuration rows from the database through AppConfigManager and
 * AlarmConfigManager, and turns them into typed objects for the rest of the app. Two private
 * builders look up one row per key name and copy its text value into a fresh SystemConfiguration
 * or UserSettings, converting it to Int, Double or Boolean where needed. Keys with no row keep
 * whatever default those classes set. The public getters cache each built object in a field and
 * rebuild it only on the first call or when the caller passes isForceUpdate, so database writes
 * made elsewhere are not seen until a forced call. Alarm configurations and the asset list are not
 * served from a cache: each call queries the database again.
 */
package com.renlalio.trident.app.core.appConfig

import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys.SystemConfigKeys
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys.UserSettingsKeys
import com.renlalio.trident.app.database.managers.AlarmConfigManager
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.entities.AlarmConfigEntity
import com.google.gson.Gson

/**
 * Get data from DB
 */
class AppConfigRetriever :
    IAppConfigRetriever {

    /**
     * Cached result of readSystemConfigurationDB. It is null until the first
     * getSystemConfiguration call, and after that it is replaced only when that call is forced.
     */
    private var systemConfiguration: SystemConfiguration? = null
    /**
     * Cached result of readUserSettingsDB, filled and refreshed by getuserSettings under the same
     * rule as systemConfiguration.
     */
    private var userSettingConfig: UserSettings? = null
    /**
     * Holds the sorted list built by the latest getAllAlarmConfigs call, and stays null until that
     * method has run.
     */
    private var alarmConfigurationAll: List<AlarmConfig>? = null
    /**
     * Builds a new SystemConfiguration from one database lookup per SystemConfigKeys entry, using
     * the enum constant's toString() as the row name. Each lookup is independent, so the order of
     * the blocks does not matter, and a missing row simply leaves that field at the value
     * SystemConfiguration() gave it. The numeric fields go through toInt(), which throws
     * NumberFormatException for text such as "2.5" or "abc". Nothing here catches it, so the
     * exception reaches the caller of getSystemConfiguration and the cached object stays as it
     * was.
     */
    private fun readSystemConfigurationDB(): SystemConfiguration {

        // Starts from the class defaults, so the result is never null even when no key is stored.
        val systemConfiguration = SystemConfiguration()

        // findByName returns null when no row has this name, and the null check below is what
        // keeps the default in that case.
        val appRegistrationNumberConfigEntity = AppConfigManager.findByName(SystemConfigKeys.AppRegistrationNumber.toString())
        if (appRegistrationNumberConfigEntity != null) {
            systemConfiguration.appRegistrationNumber = appRegistrationNumberConfigEntity.configValue
        }

        val appVersionStringWhenSetKeyConfigEntity = AppConfigManager.findByName(SystemConfigKeys.AppVersionStringWhenSetKey.toString())
        if(appVersionStringWhenSetKeyConfigEntity != null) {
            systemConfiguration.appVersionStringWhenSetKey = appVersionStringWhenSetKeyConfigEntity.configValue
        }

        val versionForRegistrationNumbers = AppConfigManager.findByName(SystemConfigKeys.VersionForRegistrationNumbers.toString())
        if(versionForRegistrationNumbers != null) {
            systemConfiguration.versionForRegistrationNumbers = versionForRegistrationNumbers.configValue
        }

        val appProductStandardNumberConfigEntity = AppConfigManager.findByName(SystemConfigKeys.AppProductStandardNumber.toString())
        if(appProductStandardNumberConfigEntity != null) {
            systemConfiguration.appProductStandardNumber = appProductStandardNumberConfigEntity.configValue
        }

        val appDefaultServingSizeConfigEntity = AppConfigManager.findByName(SystemConfigKeys.AppDefaultServingSize.toString())
        if(appDefaultServingSizeConfigEntity != null) {
            // Example: a stored "2" becomes 2, while a stored "2 cups" throws here and stops the
            // rest of the lookups.
            systemConfiguration.appDefaultServingSize = appDefaultServingSizeConfigEntity.configValue.toInt()
        }

        val appMinimumAgeConfigEntity = AppConfigManager.findByName(SystemConfigKeys.AppMinimumAge.toString())
        if(appMinimumAgeConfigEntity != null) {
            // Same Int conversion as above; leading or trailing spaces, as in " 18", also make
            // toInt() throw.
            systemConfiguration.appMinimumAge = appMinimumAgeConfigEntity.configValue.toInt()
        }

        // From here to the end of the method every system value is a plain string copied
        // unchanged, so these blocks cannot fail on the stored text itself.
        val newYuUrl = AppConfigManager.findByName(SystemConfigKeys.NewYuUrl.toString())
        if (newYuUrl != null) {
            systemConfiguration.newYuUrl = newYuUrl.configValue
        }

        val sandboxUrl = AppConfigManager.findByName(SystemConfigKeys.SandboxUrl.toString())
        if(sandboxUrl != null) {
            systemConfiguration.sandboxUrl = sandboxUrl.configValue
        }

        val newYuDomain = AppConfigManager.findByName(SystemConfigKeys.NewYuDomain.toString())
        if(newYuDomain != null) {
            systemConfiguration.newYuDomain = newYuDomain.configValue
        }

        val newYuGateway = AppConfigManager.findByName(SystemConfigKeys.NewYuGateway.toString())
        if(newYuGateway != null) {
            systemConfiguration.newYuGateway = newYuGateway.configValue
        }

        val newYuApiKey = AppConfigManager.findByName(SystemConfigKeys.NewYuApiKey.toString())
        if(newYuApiKey != null) {
            systemConfiguration.newYuApiKey = newYuApiKey.configValue
        }

        val newYuShareUrl = AppConfigManager.findByName(SystemConfigKeys.NewYuShareUrl.toString())
        if(newYuShareUrl != null) {
            systemConfiguration.newYuShareUrl = newYuShareUrl.configValue
        }

        val oneStepBaseUrl = AppConfigManager.findByName(SystemConfigKeys.OneStepBaseUrl.toString())
        if(oneStepBaseUrl != null) {
            systemConfiguration.oneStepBaseUrl = oneStepBaseUrl.configValue
        }

        val oneStepIssuer = AppConfigManager.findByName(SystemConfigKeys.OneStepIssuer.toString())
        if(oneStepIssuer != null) {
            systemConfiguration.oneStepIssuer = oneStepIssuer.configValue
        }

        val oneStepSubject = AppConfigManager.findByName(SystemConfigKeys.OneStepSubject.toString())
        if(oneStepSubject != null) {
            systemConfiguration.oneStepSubject = oneStepSubject.configValue
        }

        val oneStepAudience = AppConfigManager.findByName(SystemConfigKeys.OneStepAudience.toString())
        if(oneStepAudience != null) {
            systemConfiguration.oneStepAudience = oneStepAudience.configValue
        }

        // Each SystemConfigKeys entry needs its own block like these, because nothing here
        // iterates the enum to fill fields automatically.
        val installationId = AppConfigManager.findByName(SystemConfigKeys.InstallationId.toString())
        if (installationId != null) {
            systemConfiguration.installationId = installationId.configValue
        }

        return systemConfiguration;
    }

    /**
     * Builds a new UserSettings the same way: one findByName per UserSettingsKeys entry, with
     * defaults left in place for absent rows. Boolean flags go through Kotlin's
     * String.toBoolean(), which never throws. Only "true" in any letter case gives true, so "TRUE"
     * is true while "1", "yes" or "on" are false. Int and Double fields, by contrast, throw
     * NumberFormatException on text that does not parse, which ends the read before later keys are
     * looked up.
     */
    private fun readUserSettingsDB(): UserSettings {
        val userSettings = UserSettings()

        val auBlock = AppConfigManager.findByName(UserSettingsKeys.AUBlock.toString())
        if(auBlock != null) {
            // Any stored text other than true (in any case) sets the flag to false, overriding
            // whatever default UserSettings gave it.
            userSettings.auBlock = auBlock.configValue.toBoolean()
        }

        val aboutMenuBranding = AppConfigManager.findByName(UserSettingsKeys.AboutMenuBranding.toString())
        if(aboutMenuBranding != null) {
            userSettings.aboutMenuBranding = aboutMenuBranding.configValue
        }

        val uom = AppConfigManager.findByName(UserSettingsKeys.SettingsUOM.toString())
        if(uom != null) {
            userSettings.settingsUOM = uom.configValue
        }

        val carbohydrateUnits = AppConfigManager.findByName(UserSettingsKeys.CarbohydrateUnits.toString())
        if(carbohydrateUnits != null) {
            userSettings.carbohydrateUnits = carbohydrateUnits.configValue
        }

        val reportRangeLow = AppConfigManager.findByName(UserSettingsKeys.ReportRangeLow.toString())
        if(reportRangeLow != null) {
            userSettings.reportRangeLow = reportRangeLow.configValue.toDouble()
        }

        val reportRangeHigh = AppConfigManager.findByName(UserSettingsKeys.ReportRangeHigh.toString())
        if(reportRangeHigh != null) {
            // No ordering between the two bounds is enforced here; each one is copied as parsed.
            userSettings.reportRangeHigh = reportRangeHigh.configValue.toDouble()
        }

        val countryCode = AppConfigManager.findByName(UserSettingsKeys.CountryCode.toString())
        if(countryCode != null) {
            userSettings.countryCode = countryCode.configValue
        }

        val country = AppConfigManager.findByName(UserSettingsKeys.Country.toString())
        if(country != null) {
            userSettings.country = country.configValue
        }

        val enableManualBg = AppConfigManager.findByName(UserSettingsKeys.EnableManualBg.toString())
        if(enableManualBg != null) {
            userSettings.enableManualBg = enableManualBg.configValue.toBoolean()
        }

        val manufacturerAddress = AppConfigManager.findByName(UserSettingsKeys.ManufacturerAddress.toString())
        if(manufacturerAddress != null) {
            userSettings.manufacturerAddress = manufacturerAddress.configValue
        }

        val showUdi = AppConfigManager.findByName(UserSettingsKeys.ShowUdi.toString())
        if(showUdi != null) {
            userSettings.showUdi = showUdi.configValue.toBoolean()
        }

        val androidUdi = AppConfigManager.findByName(UserSettingsKeys.AndroidUdi.toString())
        if(androidUdi != null) {
            userSettings.androidUdi = androidUdi.configValue
        }

        val enableSensorTransition = AppConfigManager.findByName(UserSettingsKeys.EnableSensorTransition.toString())
        if(enableSensorTransition != null) {
            userSettings.enableSensorTransition = enableSensorTransition.configValue.toBoolean()
        }

        val enableNonActionableIcon = AppConfigManager.findByName(UserSettingsKeys.EnableNonActionableIcon.toString())
        if(enableNonActionableIcon != null) {
            userSettings.enableNonActionableIcon = enableNonActionableIcon.configValue.toBoolean()
        }

        val skuNumber = AppConfigManager.findByName(UserSettingsKeys.SkuNumber.toString())
        if(skuNumber != null) {
            userSettings.skuNumber = skuNumber.configValue
        }

        val enableProductInsert = AppConfigManager.findByName(UserSettingsKeys.EnableProductInsert.toString())
        if(enableProductInsert != null) {
            userSettings.enableProductInsert = enableProductInsert.configValue.toBoolean()
        }

        val enableSafetyInformation = AppConfigManager.findByName(UserSettingsKeys.EnableSafetyInformation.toString())
        if(enableSafetyInformation != null) {
            userSettings.enableSafetyInformation = enableSafetyInformation.configValue.toBoolean()
        }

        val showBuildDateOnAboutScreen = AppConfigManager.findByName(UserSettingsKeys.ShowBuildDateOnAboutScreen.toString())
        if(showBuildDateOnAboutScreen != null) {
            userSettings.showBuildDateOnAboutScreen = showBuildDateOnAboutScreen.configValue.toBoolean()
        }

        val showMedicalDeviceOnAboutScreen = AppConfigManager.findByName(UserSettingsKeys.ShowMedicalDeviceOnAboutScreen.toString())
        if(showMedicalDeviceOnAboutScreen != null) {
            userSettings.showMedicalDeviceOnAboutScreen = showMedicalDeviceOnAboutScreen.configValue.toBoolean()
        }

        val orderSensorsUrl = AppConfigManager.findByName(UserSettingsKeys.OrderSensorsUrl.toString())
        if(orderSensorsUrl != null) {
            userSettings.orderSensorsUrl = orderSensorsUrl.configValue
        }

        val puckGens = AppConfigManager.findByName(UserSettingsKeys.PuckGens.toString())
        if(puckGens != null) {
            userSettings.puckGens = puckGens.configValue
        }

        val enableAlarms = AppConfigManager.findByName(UserSettingsKeys.EnableAlarms.toString())
        if(enableAlarms != null) {
            userSettings.enableAlarms = enableAlarms.configValue.toBoolean()
        }

        val maskedMode = AppConfigManager.findByName(UserSettingsKeys.MaskedMode.toString())
        if(maskedMode != null) {
            userSettings.maskedMode = maskedMode.configValue.toBoolean()
        }

        val marketLevel = AppConfigManager.findByName(UserSettingsKeys.MarketLevel.toString())
        if(marketLevel != null) {
            userSettings.marketLevel = marketLevel.configValue
        }

        val enableUnlimitedLateJoin = AppConfigManager.findByName(UserSettingsKeys.EnableUnlimitedLateJoin.toString())
        if(enableUnlimitedLateJoin != null) {
            userSettings.enableUnlimitedLateJoin = enableUnlimitedLateJoin.configValue.toBoolean()
        }

        val enableLimitedLateJoin = AppConfigManager.findByName(UserSettingsKeys.EnableLimitedLateJoin.toString())
        if(enableLimitedLateJoin != null) {
            userSettings.enableLimitedLateJoin = enableLimitedLateJoin.configValue.toBoolean()
        }

        val enableEstimatedA1cReport = AppConfigManager.findByName(UserSettingsKeys.EnableEstimatedA1cReport.toString())
        if(enableEstimatedA1cReport != null) {
            userSettings.enableEstimatedA1cReport = enableEstimatedA1cReport.configValue.toBoolean()
        }

        val minimumActionableId = AppConfigManager.findByName(UserSettingsKeys.MinimumActionableId.toString())
        if(minimumActionableId != null) {
            // Parsed as Int, so a value beyond Int range, such as "3000000000", throws instead of
            // wrapping.
            userSettings.minimumActionableId = minimumActionableId.configValue.toInt()
        }

        val showCeMark = AppConfigManager.findByName(UserSettingsKeys.ShowCeMark.toString())
        if(showCeMark != null) {
            userSettings.showCeMark = showCeMark.configValue.toBoolean()
        }

        val showPartOfFamilyMessage = AppConfigManager.findByName(UserSettingsKeys.ShowPartOfFamilyMessage.toString())
        if(showPartOfFamilyMessage != null) {
            userSettings.showPartOfFamilyMessage = showPartOfFamilyMessage.configValue.toBoolean()
        }

        val enableQuickStartGuide = AppConfigManager.findByName(UserSettingsKeys.EnableQuickStartGuide.toString())
        if(enableQuickStartGuide != null) {
            userSettings.enableQuickStartGuide = enableQuickStartGuide.configValue.toBoolean()
        }

        val enableTextToSpeech = AppConfigManager.findByName(UserSettingsKeys.EnableTextToSpeech.toString())
        if(enableTextToSpeech != null) {
            userSettings.enableTextToSpeech = enableTextToSpeech.configValue.toBoolean()
        }

        val enableQuickReferenceGuide = AppConfigManager.findByName(UserSettingsKeys.EnableQuickReferenceGuide.toString())
        if(enableQuickReferenceGuide != null) {
            userSettings.enableQuickReferenceGuide = enableQuickReferenceGuide.configValue.toBoolean()
        }

        val attenuationMinimumIdToEnable = AppConfigManager.findByName(UserSettingsKeys.AttenuationMinimumIdToEnable.toString())
        if(attenuationMinimumIdToEnable != null) {
            userSettings.attenuationMinimumIdToEnable = attenuationMinimumIdToEnable.configValue.toInt()
        }

        val attenuationEnableEsaCorrection = AppConfigManager.findByName(UserSettingsKeys.AttenuationEnableEsaCorrection.toString())
        if(attenuationEnableEsaCorrection != null) {
            userSettings.attenuationEnableEsaCorrection = attenuationEnableEsaCorrection.configValue.toBoolean()
        }

        val attenuationEnableEsaDetection = AppConfigManager.findByName(UserSettingsKeys.AttenuationEnableEsaDetection.toString())
        if(attenuationEnableEsaDetection != null) {
            userSettings.attenuationEnableEsaDetection = attenuationEnableEsaDetection.configValue.toBoolean()
        }

        val attenuationEnableLsaCorrection = AppConfigManager.findByName(UserSettingsKeys.AttenuationEnableLsaCorrection.toString())
        if(attenuationEnableLsaCorrection != null) {
            userSettings.attenuationEnableLsaCorrection = attenuationEnableLsaCorrection.configValue.toBoolean()
        }

        val autoDismissAlarm = AppConfigManager.findByName(UserSettingsKeys.AutoDismissAlarm.toString())
        if(autoDismissAlarm != null) {
            userSettings.autoDismissAlarm = autoDismissAlarm.configValue.toBoolean()
        }

        val dataRetention = AppConfigManager.findByName(UserSettingsKeys.DataRetention.toString())
        if(dataRetention != null) {
            // Another Int field; as with the others, a bad value here stops the build, and
            // getuserSettings then leaves its cached object unchanged.
            userSettings.dataRetention = dataRetention.configValue.toInt()
        }

        val attenuationEnableLsaDetection = AppConfigManager.findByName(UserSettingsKeys.AttenuationEnableLsaDetection.toString())
        if(attenuationEnableLsaDetection != null) {
            userSettings.attenuationEnableLsaDetection = attenuationEnableLsaDetection.configValue.toBoolean()
        }

        val vitaminCWarningFirstStart = AppConfigManager.findByName(UserSettingsKeys.VitaminCWarningFirstStart.toString())
        if(vitaminCWarningFirstStart != null) {
            userSettings.vitaminCWarningFirstStart = vitaminCWarningFirstStart.configValue.toBoolean()
        }

        val vitaminCWarningActivation = AppConfigManager.findByName(UserSettingsKeys.VitaminCWarningActivation.toString())
        if(vitaminCWarningActivation != null) {
            userSettings.vitaminCWarningActivation = vitaminCWarningActivation.configValue.toBoolean()
        }

        val rweOptional = AppConfigManager.findByName(UserSettingsKeys.RWEOptional.toString())
        if(rweOptional != null) {
            userSettings.rweOptional = rweOptional.configValue.toBoolean()
        }

        val signInOptional = AppConfigManager.findByName(UserSettingsKeys.SignInOptional.toString())
        if(signInOptional != null) {
            userSettings.signInOptional = signInOptional.configValue.toBoolean()
        }

        val symptomsDoNotMatch = AppConfigManager.findByName(UserSettingsKeys.SymptomsDoNotMatch.toString())
        if(symptomsDoNotMatch != null) {
            userSettings.symptomsDoNotMatch = symptomsDoNotMatch.configValue.toBoolean()
        }

        val userAccountMode = AppConfigManager.findByName(UserSettingsKeys.UserAccountMode.toString())
        if(userAccountMode != null) {
            userSettings.userAccountMode = userAccountMode.configValue
        }

        val terminationAlarm = AppConfigManager.findByName(UserSettingsKeys.TerminationAlarm.toString())
        if(terminationAlarm != null) {
            userSettings.terminationAlarm = terminationAlarm.configValue.toInt()
        }

        val compatibilityCheck = AppConfigManager.findByName(UserSettingsKeys.CompatibilityCheck.toString())
        if(compatibilityCheck != null) {
            userSettings.compatibilityCheck = compatibilityCheck.configValue.toBoolean()
        }

        val compatibilityGuideURL = AppConfigManager.findByName(UserSettingsKeys.CompatibilityGuideURL.toString())
        if(compatibilityGuideURL != null) {
            userSettings.compatibilityGuideURL = compatibilityGuideURL.configValue
        }

        val vitCPuckGen = AppConfigManager.findByName(UserSettingsKeys.VitCPuckGen.toString())
        if(vitCPuckGen != null) {
            userSettings.vitCPuckGen = vitCPuckGen.configValue
        }

        val altGlucoseScreens = AppConfigManager.findByName(UserSettingsKeys.AltGlucoseScreens.toString())
        if(altGlucoseScreens != null) {
            userSettings.altGlucoseScreens = altGlucoseScreens.configValue.toBoolean()
        }

        val userThresholds = AppConfigManager.findByName(UserSettingsKeys.UserThresholds.toString())
        if(userThresholds != null) {
            userSettings.userThresholds = userThresholds.configValue.toBoolean()
        }

        val extraAccountInfo = AppConfigManager.findByName(UserSettingsKeys.ExtraAccountInfo.toString())
        if(extraAccountInfo != null) {
            userSettings.extraAccountInfo = extraAccountInfo.configValue.toBoolean()
        }

        val zipCodeCountry = AppConfigManager.findByName(UserSettingsKeys.ZipCodeCountry.toString())
        if(zipCodeCountry != null) {
            userSettings.zipCodeCountry = zipCodeCountry.configValue
        }

        val appMessaging = AppConfigManager.findByName(UserSettingsKeys.AppMessaging.toString())
        if(appMessaging != null) {
            userSettings.appMessaging = appMessaging.configValue.toBoolean()
        }

        val appMessagingAPIKey = AppConfigManager.findByName(UserSettingsKeys.AppMessagingAPIKey.toString())
        if (appMessagingAPIKey != null) {
            userSettings.appMessagingAPIKey = appMessagingAPIKey.configValue
        }

        val appMessagingSDKEndpoint = AppConfigManager.findByName(UserSettingsKeys.AppMessagingSDKEndpoint.toString())
        if (appMessagingSDKEndpoint != null) {
            userSettings.appMessagingSDKEndpoint = appMessagingSDKEndpoint.configValue
        }

        val selectSensorSupport = AppConfigManager.findByName(UserSettingsKeys.SelectSensorSupport.toString())
        if(selectSensorSupport != null) {
            userSettings.selectSensorSupport = selectSensorSupport.configValue.toBoolean()
        }

        val appAnalytics = AppConfigManager.findByName(UserSettingsKeys.AppAnalytics.toString())
        if(appAnalytics != null) {
            userSettings.appAnalytics = appAnalytics.configValue.toBoolean()
        }

        val appCrashTracking = AppConfigManager.findByName(UserSettingsKeys.AppCrashTracking.toString())
        if(appCrashTracking != null) {
            userSettings.appCrashTracking = appCrashTracking.configValue.toBoolean()
        }

        val appAnalyticsAPIKey = AppConfigManager.findByName(UserSettingsKeys.AppAnalyticsAPIKey.toString())
        if(appAnalyticsAPIKey != null) {
            userSettings.appAnalyticsAPIKey = appAnalyticsAPIKey.configValue
        }

        val appCrashTrackingDSN = AppConfigManager.findByName(UserSettingsKeys.AppCrashTrackingDSN.toString())
        if(appCrashTrackingDSN != null) {
            userSettings.appCrashTrackingDSN = appCrashTrackingDSN.configValue
        }

        val appCrashTrackingOrganization = AppConfigManager.findByName(UserSettingsKeys.AppCrashTrackingOrganization.toString())
        if(appCrashTrackingOrganization != null) {
            userSettings.appCrashTrackingOrganization = appCrashTrackingOrganization.configValue
        }

        val appCrashTrackingProject = AppConfigManager.findByName(UserSettingsKeys.AppCrashTrackingProject.toString())
        if(appCrashTrackingProject != null) {
            userSettings.appCrashTrackingProject = appCrashTrackingProject.configValue
        }

        // Staging
        val stagingAppMessagingAPIKey = AppConfigManager.findByName(UserSettingsKeys.StagingAppMessagingAPIKey.toString())
        // The staging key and endpoint are stored alongside the regular messaging key and
        // endpoint, and this method does not choose between them.
        if (stagingAppMessagingAPIKey != null) {
            userSettings.stagingAppMessagingAPIKey = stagingAppMessagingAPIKey.configValue
        }

        val stagingAppMessagingSDKEndpoint = AppConfigManager.findByName(UserSettingsKeys.StagingAppMessagingSDKEndpoint.toString())
        if (stagingAppMessagingSDKEndpoint != null) {
            userSettings.stagingAppMessagingSDKEndpoint = stagingAppMessagingSDKEndpoint.configValue
        }

        // Each call returns a new instance; getuserSettings decides whether to keep it.
        return userSettings;
    }

    /**
     * Looks up the alarm rows for one alarm type and converts the first row whose alarmType equals
     * the argument, using AlarmConfig.from. Returns null when no row matches. If several rows
     * share the type, only the first in the order AlarmConfigManager returns them is used. The
     * loop's own type check repeats the filter given to the query, so a row of another type is
     * skipped even if the manager returns it.
     */
    override fun getAlarmConfigFor(alarmType: Int): AlarmConfig? {
        var alarmConfig : AlarmConfig? = null
        val allAlarmEntity = AlarmConfigManager.getByAlarmType(alarmType)
        for (alarmEntity in allAlarmEntity) {
            if (alarmEntity.alarmType == alarmType) {
                alarmConfig = AlarmConfig.from(alarmEntity)
                break
            }
        }
        return alarmConfig
    }

    /**
     * Reads every alarm row, orders the rows by id ascending and converts each with
     * AlarmConfig.from, so the list order does not depend on storage order. For example, rows with
     * ids 7, 2 and 5 come back as configs from ids 2, 5 and 7. An empty table yields an empty
     * list, never null.
     */
    override fun getAllAlarmConfigs(): List<AlarmConfig> {
        val alarmConfigEntities = AlarmConfigManager.all

        // sortedBy returns a new list and keeps the relative order of entities that have equal
        // ids.
        val sortedAlarmConfigEntities = alarmConfigEntities.sortedBy {
            it.id
        }

        val alarmConfigList: MutableList<AlarmConfig> = mutableListOf()
        for (item in sortedAlarmConfigEntities) {
            val pdmAlarm = AlarmConfig.from(item)
            alarmConfigList.add(pdmAlarm)
        }
        // Records the list just built; the field and the return value are the same list instance.
        alarmConfigurationAll = alarmConfigList
        return alarmConfigList
    }

    /**
     * Reads the AssetListJson system key and parses its text as JSON into an AssetListConfig with
     * Gson. The result is not cached, so every call queries the database and parses again. Returns
     * null when the row is absent or when parsing throws; in the failure case the stack trace is
     * printed and the exception is not passed on.
     */
    fun getAssetListConfig(): AssetListConfig? {
        val configValueEntity = AppConfigManager.findByName(SystemConfigKeys.AssetListJson.toString())
        var assetListConfig: AssetListConfig? = null
        if (configValueEntity != null) {
            try {
                val s = configValueEntity.configValue
                // Gson fills AssetListConfig fields by matching JSON member names, and ignores
                // JSON members that have no matching field.
                val gson = Gson()
                assetListConfig = gson.fromJson(s, AssetListConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return assetListConfig
    }

    /**
     * Returns the cached SystemConfiguration, building it from the database on the first call or
     * whenever isForceUpdate is true. Pass true after changing system rows elsewhere; otherwise
     * the old values keep being returned. Although the return type is nullable, the field holds a
     * non-null object by the time it is returned, unless readSystemConfigurationDB throws.
     */
    override fun getSystemConfiguration(isForceUpdate: Boolean): SystemConfiguration? {
        if (systemConfiguration == null || isForceUpdate ) {
            systemConfiguration = readSystemConfigurationDB()
        }
        return systemConfiguration
    }

    /**
     * Follows the same caching rule as getSystemConfiguration, but for UserSettings.
     */
    override fun getuserSettings(isForceUpdate: Boolean): UserSettings {
        if (userSettingConfig == null || isForceUpdate ) {
            userSettingConfig = readUserSettingsDB()
        }
        // The field was either already non-null or was assigned just above, which is what the
        // non-null assertion relies on.
        return userSettingConfig!!
    }

    /**
     * Writes the given entity back through AlarmConfigManager.update. It does not touch
     * alarmConfigurationAll or any cache, so callers that need the new value must call
     * getAlarmConfigFor or getAllAlarmConfigs again, both of which read the database.
     */
    fun updateAlarmValue (alarmConfigEntity: AlarmConfigEntity) {
        AlarmConfigManager.update(alarmConfigEntity)
    }
}
