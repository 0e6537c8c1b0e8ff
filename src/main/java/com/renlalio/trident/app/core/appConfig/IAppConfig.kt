package com.renlalio.trident.app.core.appConfig

import android.content.Context
import com.renlalio.trident.app.entities.AlarmConfigEntity
import java.util.Date

/** The app's configuration: typed values by name, runtime settings, alarms and server configs. */
interface IAppConfig {
    fun getConfigBoolean(configName: String): Boolean?
    fun getConfigInt(configName: String): Int?
    fun getConfigLocalDate(configName: String): Date?
    fun getConfigLong(configName: String): Long?
    fun getConfigString(configName: String): String?
    fun loadConfigRuntime(settingName: String, setting: Any): Boolean
    fun loadConfigRuntime(configs: Map<String, Any>): Boolean
    fun retrieveAlarmConfigAll(): List<AlarmConfig>
    fun retrieveAlarmConfigForType(alarmType: Int): AlarmConfig?
    fun retrieveAllConfiguration(force: Boolean): Map<String, String>
    fun retrieveAllRuntimeConfiguration(force: Boolean): Map<String, String>
    fun retrieveAssetListConfig(): AssetListConfig?
    fun retrieveConfigurationForKey(configName: String): Any?
    fun retrieveSystemConfiguration(force: Boolean): SystemConfiguration?
    fun updateAlarmConfig(alarmConfigEntity: AlarmConfigEntity)
}

/** Loads the configuration into the database: static settings, the asset list and the server's system configuration. */
internal interface IAppConfigSetup {
    suspend fun loadConfig(context: Context, update: Boolean): AppConfigJsonResult
}

interface IAppConfigLoader {
    fun loadAssetConfigFromServer()
    fun loadConfigFromServer()
    fun rebuildConfig()
    fun setUpdatedUserSettingsStatic()
}

interface IAppConfigRetriever {
    fun getAlarmConfigFor(alarmType: Int): AlarmConfig?
    fun getAllAlarmConfigs(): List<AlarmConfig>
    fun getSystemConfiguration(isForceUpdate: Boolean): SystemConfiguration?
    fun getuserSettings(isForceUpdate: Boolean): UserSettings
}

interface IAppConfigRuntime {
    fun getAllConfigFromDB(forceRefresh: Boolean): Map<String, String>
    fun getAllRuntimeConfigFromDB(forceRefresh: Boolean): Map<String, String>
    fun getOneRunTimeConfig(settingName: String): Any?
    fun saveRunTimeConfig(settingName: String, setting: Any): Boolean
    fun saveRunTimeConfigBlocking(settingName: String, setting: Any): Boolean
    fun saveRunTimeConfigs(settings: Map<String, Any>): Boolean
}
