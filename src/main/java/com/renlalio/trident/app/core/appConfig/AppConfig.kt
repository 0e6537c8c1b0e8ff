/*
 * Serves as the IAppConfig entry point: the typed getters look a named setting up through
 * AppConfigManager.findByName and parse its stored string. Runtime settings and alarm, asset-list
 * and system configuration are handed to the shared AppConfigRuntime and AppConfigRetriever
 * instances. Each typed getter returns null when the name is not found.
 */
package com.renlalio.trident.app.core.appConfig

import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.entities.AlarmConfigEntity
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object AppConfig: IAppConfig {

    private val appConfigRetriever = AppConfigRetriever()
    internal val appConfigRuntime = AppConfigRuntime()

    fun clearAllConfiguration() = appConfigRuntime.clearConfig()

    override fun getConfigBoolean(configName: String): Boolean? {
        val config = AppConfigManager.findByName(configName)
        if (config != null) {
            // String.toBoolean gives true only for "true" in any letter case, so any other stored
            // text yields false, not null.
            return config.configValue.toBoolean()
        }
        return null
    }

    override fun getConfigInt(configName: String): Int? {
        val config = AppConfigManager.findByName(configName)
        if (config != null) {
            // Text that is not a valid Int gives null, the same result as a missing setting, so
            // callers cannot tell the two apart.
            return config.configValue.toIntOrNull()
        }
        return null
    }

    override fun getConfigLocalDate(configName: String): Date? {
        val config = AppConfigManager.findByName(configName)
        if (config != null) {
            return try {
                // Parsing reads a yyyy-MM-dd date from the start of the value in the default time
                // zone; text that does not match raises ParseException, which becomes null.
                val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                df.parse(config.configValue)
            } catch (e: ParseException) {
                null
            }
        }
        return null
    }

    override fun getConfigLong(configName: String): Long? {
        val config = AppConfigManager.findByName(configName)
        if (config != null) {
            return config.configValue.toLongOrNull()
        }
        return null
    }

    override fun getConfigString(configName: String): String? {
        val config = AppConfigManager.findByName(configName)
        if (config != null) {
            return config.configValue
        }
        return null
    }

    override fun loadConfigRuntime(settingName: String, setting: Any): Boolean {
        // Delegates to the runtime store's blocking save and returns its success flag.
        return appConfigRuntime.saveRunTimeConfigBlocking(settingName, setting)
    }

    override fun retrieveAlarmConfigAll(): List<AlarmConfig> = appConfigRetriever.getAllAlarmConfigs()

    override fun loadConfigRuntime(configs: Map<String, Any>): Boolean {
        return appConfigRuntime.saveRunTimeConfigs(configs)
    }

    override fun retrieveAlarmConfigForType(alarmType: Int): AlarmConfig? =
        appConfigRetriever.getAlarmConfigFor(alarmType)

    override fun retrieveAllConfiguration(force: Boolean) = appConfigRuntime.getAllConfigFromDB(force)

    override fun retrieveAllRuntimeConfiguration(force: Boolean) = appConfigRuntime.getAllRuntimeConfigFromDB(force)

    override fun retrieveAssetListConfig(): AssetListConfig? = appConfigRetriever.getAssetListConfig()

    override fun retrieveConfigurationForKey(configName: String): Any? {
        var value: Any? = null
        // The read runs on the IO dispatcher while runBlocking on join holds the calling thread
        // until it finishes, so value is set before it is returned; the caller's thread stays
        // blocked for the whole lookup.
        val job = GlobalScope.launch(Dispatchers.IO) {
            value = withContext(Dispatchers.IO) {
                appConfigRuntime.getOneRunTimeConfig(configName)
            }
        }
        runBlocking { job.join() }

        return value
    }

    override fun retrieveSystemConfiguration(force: Boolean): SystemConfiguration? =
        appConfigRetriever.getSystemConfiguration(force)

    override fun updateAlarmConfig(alarmConfigEntity: AlarmConfigEntity) {
        appConfigRetriever.updateAlarmValue(alarmConfigEntity)
    }

}
