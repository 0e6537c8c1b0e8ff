package com.renlalio.trident.app.frameworks.storage.preference

import android.content.SharedPreferences
import com.google.gson.Gson
import com.renlalio.trident.app.frameworks.storage.file.JsonPrimitiveWrapper
import com.renlalio.trident.app.frameworks.storage.file.StringJsonWrapper

/**
 * Typed key-value settings. Each value is kept as the JSON of its JsonPrimitiveWrapper, so a read
 * gives back the type that was stored.
 */
class PreferenceService(private val preferences: SharedPreferences) {
    private val gson = Gson()

    fun <T : Any> read(key: String, valueClass: Class<T>, defaultValue: T?): T? {
        val json = preferences.getString(key, null) ?: return defaultValue
        if (valueClass.isEnum) {
            // Enum values are kept by constant name (see put).
            val name = gson.fromJson(json, StringJsonWrapper::class.java).value
            return valueClass.enumConstants?.firstOrNull { (it as Enum<*>).name == name } ?: defaultValue
        }
        // Values that are not primitives (e.g. data classes) are kept as their own JSON (see put).
        val wrapperClass = JsonPrimitiveWrapper.extractClass(valueClass) ?: return gson.fromJson(json, valueClass) ?: defaultValue
        @Suppress("UNCHECKED_CAST")
        return gson.fromJson(json, wrapperClass).value as T? ?: defaultValue
    }

    fun <T : Any> put(key: String, value: T) {
        val wrapper = (if (value is Enum<*>) StringJsonWrapper(value.name) else JsonPrimitiveWrapper.fromValue(value)) ?: value
        preferences.edit().putString(key, gson.toJson(wrapper)).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
