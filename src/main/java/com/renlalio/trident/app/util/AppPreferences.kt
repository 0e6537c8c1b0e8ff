package com.renlalio.trident.app.util

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys

/** The app's settings that live outside the configuration database. */
object AppPreferences {

    /** Opens the app's default shared preferences. */
    class AppPreferencesBuilder {
        fun build(): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(TridentMainApplication.getInstance())
    }

    /** The user's country, as the app configuration holds it. */
    @JvmStatic
    fun getCountryCode(): String? =
        AppConfig.getConfigString(AppConfigConstKeys.UserSettingsKeys.CountryCode.toString())

    val countryCode: String?
        @JvmName("countryCode") get() = getCountryCode()
}
