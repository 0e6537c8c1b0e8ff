package compatibility

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.util.AppPreferences

/**
 * Phone/OS compatibility status as reported by the server's getConfig "action" value, kept in the
 * app preferences together with its action code. The check itself is switched on by the app config
 * key CompatibilityCheck.
 */
enum class CompatibilityStatus(val value: Int) {
    COMPATIBLE(0),
    UNTESTED(1),
    INCOMPATIBLE(2);

    companion object {
        private const val PREFKEY_COMPATIBILITY_STATUS = "PREFKEY_COMPATIBILITY_STATUS"
        private const val PREFKEY_COMPATIBILITY_ACTION_CODE = "PREFKEY_COMPATIBILITY_ACTION_CODE"

        /** Unknown values are treated as UNTESTED. */
        @JvmStatic
        fun fromValue(value: Int): CompatibilityStatus =
            entries.firstOrNull { it.value == value } ?: UNTESTED

        @JvmStatic
        fun isCheckEnabled(): Boolean =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.CompatibilityCheck.toString())
                .toString().toBoolean()

        @JvmStatic
        fun getSavedStatus(): CompatibilityStatus? =
            AppPreferences.AppPreferencesBuilder().build().getString(PREFKEY_COMPATIBILITY_STATUS, null)
                ?.let { name -> entries.firstOrNull { it.name == name } }

        @JvmStatic
        fun getSavedActionCode(): Int =
            AppPreferences.AppPreferencesBuilder().build().getInt(PREFKEY_COMPATIBILITY_ACTION_CODE, 0)

        @JvmStatic
        fun saveStatus(status: CompatibilityStatus, actionCode: Int) {
            AppPreferences.AppPreferencesBuilder().build().edit()
                .putString(PREFKEY_COMPATIBILITY_STATUS, status.name)
                .putInt(PREFKEY_COMPATIBILITY_ACTION_CODE, actionCode)
                .apply()
        }

        @JvmStatic
        fun isCompatible(): Boolean = getSavedStatus() == COMPATIBLE
    }
}
