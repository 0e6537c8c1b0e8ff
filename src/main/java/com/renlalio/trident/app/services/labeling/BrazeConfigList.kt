package com.renlalio.trident.app.services.labeling

import com.renlalio.trident.app.startup.Bootstrapper

import org.json.JSONObject

/**
 * Holds Braze allow-lists of event and trait names and a session timeout, all parsed from a JSON
 * config that is kept in shared preferences under "braze_json_config" and "braze_timeout".
 * updateList parses and persists a new config. init and both list getters re-run updateList on the
 * stored JSON when lists are empty. clearWhiteList empties the stored config and both lists.
 */
object BrazeConfigList {

    private var brazeAllowedEventsList = ArrayList<String>()
    private var brazeAllowedTraitsList = ArrayList<String>()

    private var sessionTimeoutMinutes = 0
    /**
     * Reads the stored value rather than sessionTimeoutMinutes, so it is 0 until a config with a
     * timeout has been saved.
     */
    val sessionTimeout: Int get() { return Bootstrapper.sharedPreferences.getInt("braze_timeout", 0) }

    fun init() {
        val sharedPreferencesJsonConfig = Bootstrapper.sharedPreferences.getString("braze_json_config", "")
        sharedPreferencesJsonConfig?.let { sharedConfig ->
            if (sharedConfig.isNotEmpty()) {
                updateList(sharedConfig)
            }
        }
    }

    fun clearWhiteList() {
        // Both in-memory lists are cleared along with the stored config.
        Bootstrapper.sharedPreferences.edit().putString("braze_json_config", "").commit()
        brazeAllowedEventsList.clear()
        brazeAllowedTraitsList.clear()
    }

    fun updateList(jsonString: String) {

        try {
            val jsonObject = JSONObject(jsonString)

            // Nothing is parsed or stored without this key: {"allowedEvents":["a"]} leaves both
            // lists and preferences unchanged.
            if (jsonObject.has("sessionTimeoutMinutes")) {
               sessionTimeoutMinutes = jsonObject.getInt("sessionTimeoutMinutes")
               if (jsonObject.has("allowedEvents")) {
                   val jsonArray = jsonObject.getJSONArray("allowedEvents")
                   // A list is cleared only when its key is present, so a config without
                   // "allowedTraits" keeps the earlier traits.
                   brazeAllowedEventsList.clear()
                   (0 until jsonArray.length()).forEach { index ->
                       brazeAllowedEventsList.add(jsonArray.getString(index))
                   }
               }
                if (jsonObject.has("allowedTraits")) {
                    val jsonArray = jsonObject.getJSONArray("allowedTraits")
                    brazeAllowedTraitsList.clear()
                    (0 until jsonArray.length()).forEach { index ->
                      brazeAllowedTraitsList.add(jsonArray.getString(index))
                  }
                }

            // Reached only if parsing raised nothing, so a bad value skips the write, though a
            // list may already be partly refilled.
            Bootstrapper.sharedPreferences.edit().putString("braze_json_config", jsonString)
                .putInt("braze_timeout", sessionTimeoutMinutes)
                .commit()

          }
        } catch (e: Throwable) {
            // Malformed configuration is ignored.
        }
    }

    val allowedEventsList: ArrayList<String>
        get() {
            // An empty list sends each read back to stored preferences; a saved config with an
            // empty array is re-parsed on every access.
            return if (brazeAllowedEventsList.isNotEmpty()) {
                brazeAllowedEventsList
            } else {
                val sharedPreferencesJsonConfig = Bootstrapper.sharedPreferences.getString("braze_json_config", "")

                sharedPreferencesJsonConfig?.let { sharedConfig ->
                    if (sharedConfig.isNotEmpty()) {
                        updateList(sharedConfig)
                    }
                }

                brazeAllowedEventsList
            }
        }


    val allowedTraitsList: ArrayList<String>
    get() {
        // Same fallback as allowedEventsList; either getter's reload refills both lists.
        return if (brazeAllowedTraitsList.isNotEmpty()) {
            brazeAllowedTraitsList
        } else {
            val sharedPreferencesJsonConfig = Bootstrapper.sharedPreferences.getString("braze_json_config", "")

            sharedPreferencesJsonConfig?.let { sharedConfig ->
                if (sharedConfig.isNotEmpty()) {
                    updateList(sharedConfig)
                }
            }

            brazeAllowedTraitsList
        }
    }


}
