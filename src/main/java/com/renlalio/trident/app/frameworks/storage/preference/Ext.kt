package com.renlalio.trident.app.frameworks.storage.preference

/**
 * The reified T supplies the class passed to read, so callers pass no Class.
 */
inline fun <reified T: Any> PreferenceService.get(key: String, defaultValue: T? = null): T? {
    return this.read(key, T::class.java, defaultValue)
}
/** Stores [value] under [key]; null removes the key, so a later read gives the default. */
operator fun <T: Any> PreferenceService.set(key: String, value: T?){
    if (value == null) this.remove(key) else this.put(key, value)
}
