package com.renlalio.trident.app.core.appConfig

import app.glucose2.ConfigSource
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.entities.AppConfigEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Holds three views of settings: every stored config, the runtime-key subset, and a local store
 * whose writes also go to the database.
 */
class AppConfigRuntime : IAppConfigRuntime {
    // Map to store all configs loaded from the database.
    // Key: Setting name (String), Value: Setting value (String).
    private var allConfig: MutableMap<String, String> = mutableMapOf()

    // Map to store runtime configurations.
    // Key: Setting name (String), Value: Setting value (String).
    private var runtimeConfigsMap : MutableMap<String, String> = mutableMapOf()


    private var runtimeConfigsLocalStore: AppConfigRuntimeDictionary = AppConfigRuntimeDictionary()

    // Store of available runtime keys used by the application.
    private val runtimeKeyList  = AppConfigConstKeys.UserSettingsRuntimeKeys.values()

    /**
     * Construction reads the whole config table, so creating an instance performs a database
     * query.
     */
    init {
        refreshConfigsAllFromDB()
    }

    // Function to reload all configs from the database and store them
    // in the 'allConfig' map.
    private fun refreshConfigsAllFromDB() {
        // Adds or overwrites entries only; keys already cached are not removed.
        AppConfigManager.getAll().forEach { setting ->
            allConfig[setting.configName] = setting.configValue
        }
    }

    private fun refreshConfigsRuntimeLocally(){
        val runtimeSetting = runtimeConfigsLocalStore.getConfigAll()
        if ( runtimeSetting.isNotEmpty()) {

            // Values are stored as toString(), so non-string settings lose their type here.
            runtimeSetting.forEach { (name, value) ->
                runtimeConfigsMap[name] = value.toString()
            }
        }

    }

    private fun refreshRuntimeConfigFromDB(){
        val setting: List<AppConfigEntity> = AppConfigManager.getAll()
        // Database names are matched against the enum constants' toString() values.
        val runtimeKeysSet: Set<String> = runtimeKeyList.map { it.toString() }.toSet()
        setting.forEach { item ->
            val key = item.configName
            val value = item.configValue
            if (key in runtimeKeysSet) {
                runtimeConfigsMap[key] = value
            }
        }


    }

    fun clearConfig(){
        // Emptying the cache makes the next getAllConfigFromDB reload from the database.
        allConfig = mutableMapOf()
    }

    override fun getAllConfigFromDB(forceRefresh: Boolean): Map<String,String> {
        when {
            // Returns the live cached map, not a copy.
            !forceRefresh && allConfig.isNotEmpty() ->{
                return allConfig
            }

            !forceRefresh && allConfig.isEmpty() ->{
                    refreshConfigsAllFromDB()
                return allConfig
            }

            forceRefresh ->{
                refreshConfigsAllFromDB()
                return allConfig
            }

            else -> {
                return allConfig
            }
        }

    }

    override fun getAllRuntimeConfigFromDB(forceRefresh: Boolean): Map<String, String> {

        when {
            // Only the first matching branch runs: a non-empty local store is copied in and the
            // database is not read, even if the map is empty.
            !forceRefresh && !runtimeConfigsLocalStore.isConfigEmpty() ->{
                refreshConfigsRuntimeLocally()
            }
            !forceRefresh &&  runtimeConfigsMap.isEmpty() ->{
                refreshRuntimeConfigFromDB()
            }

            forceRefresh ->{
                refreshRuntimeConfigFromDB()
            }
        }

        return runtimeConfigsMap
    }

    // Falls back to the database when the local store has no value and caches what it finds.
    override fun getOneRunTimeConfig(settingName: String): Any? {

        val settingValue = runtimeConfigsLocalStore.get(settingName)
        return  when {
            settingValue != null -> { settingValue }
            else -> {
                // A name missing from the database returns null and caches nothing.
                val cfg =AppConfigManager.findByName(settingName) ?: return(null)
                runtimeConfigsLocalStore.put(settingName ,cfg.configValue)

                runtimeConfigsMap[settingName] = cfg.configValue
                allConfig[settingName] = cfg.configValue
                return cfg.configValue
            }
        }
    }
    /**
     * Reads only the local store and never falls back to the database.
     */
    fun getOneUserSetting(settinName: String): Any? {

        val settingValue = runtimeConfigsLocalStore.get(settinName)
        return  when {
            settingValue != null -> { settingValue }
            else -> { null }
        }
    }

    override fun saveRunTimeConfig(settingName: String, setting: Any): Boolean {
        // Flags to track if the setting belongs to static or runtime categories
        var isFromUserSettings = false
        var isFromRuntimeConfigs = false

        // Check if the setting is a static/user-specific setting
        val userSettingsKeys = AppConfigConstKeys.UserSettingsKeys.values().map { it.name }
        // Keys are matched by enum constant name.
        isFromUserSettings = userSettingsKeys.contains(settingName)

        // Check if the setting is a runtime configuration
        val runtimeSettingKeys = AppConfigConstKeys.UserSettingsRuntimeKeys.values().map { it.name }
        isFromRuntimeConfigs = runtimeSettingKeys.contains(settingName)

        // Proceed only if the setting belongs to either static or runtime category
        if (isFromUserSettings || isFromRuntimeConfigs) {
            // Keep the setting in the runtime local store
            runtimeConfigsLocalStore.put(settingName , setting)

            // Save or update the setting in the database
            try {
                // An empty name or empty value skips the database write and both caches, but the
                // method still returns true.
                if(settingName.isNotEmpty()){
                    if(setting.toString().isNotEmpty()) {
                        AppConfigManager.upsert(settingName , 0 ,setting.toString() ,
                        ConfigSource.RUNTIME)

                        allConfig[settingName] = setting.toString()
                        runtimeConfigsMap[settingName] = setting.toString()
                    }
                }
            } catch (e: Exception) {
                // A failed upsert is only logged, and the method still returns true.
                e.printStackTrace()
            }

            // Setting successfully saved or updated
            return true
        }

        // Setting does not belong to static or runtime categories
        // Do not save, return false
        return false
    }


    // Runs saveRunTimeConfig on the IO dispatcher and blocks until it has finished.
    override fun saveRunTimeConfigBlocking(settingName: String, setting: Any): Boolean {
        // The result is assigned inside the coroutine, and join makes it final before it is read.
        var result = false
        val s = GlobalScope.launch (Dispatchers.IO){
            result = withContext(Dispatchers.IO) {
                saveRunTimeConfig(settingName, setting)
            }
        }

        runBlocking {
            s.join()
        }
        return result
    }
    

    override fun saveRunTimeConfigs(settings: Map<String, Any>):Boolean{
        var result = false
        // Only the last entry's result is kept, and an empty map returns false.
        for ((key , value) in settings) {
            result = saveRunTimeConfigBlocking(key , value)
        }
        return result
    }

    class AppConfigRuntimeDictionary
    {
        private var settings: MutableMap<String,Any> = mutableMapOf()

        fun get(name:String):Any?{
            return settings[name]
        }




        fun getConfigAll():MutableMap<String,Any>{

            return settings
        }

        fun isConfigEmpty():Boolean{
            return if (settings.isEmpty()) true
            else false
        }



        private fun update(name:String , value:Any){

        }

        // Every put upserts to the database, and failures are only logged.
        fun put(name:String, value:Any){
            try {
                AppConfigManager.upsert(name , 1 ,value.toString() , ConfigSource.RUNTIME)
                update(name , value)
            }
            catch (e :Exception){
                e.printStackTrace()


            }
        }
    }

}
