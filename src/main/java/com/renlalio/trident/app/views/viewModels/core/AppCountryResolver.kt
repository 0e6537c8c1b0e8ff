package com.renlalio.trident.app.views.viewModels.core

import android.content.Context
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import java.util.Locale
import org.joda.time.Years

/** Country names for the country codes the app stores. */
object AppCountryResolver {
    /** The country's name in the phone's language, or the code itself when it names no country. */
    fun resolveCountryName(context: Context, countryCode: String?): String {
        val code = countryCode ?: return ""
        val locale = context.resources.configuration.locales[0]
        return Locale("", code).getDisplayCountry(locale).ifEmpty { code }
    }

    /** How old a user the date-of-birth picker opens at: the configured minimum age, else none (today). */
    fun defaultAgeYears(): Int =
        AppConfig.getConfigInt(AppConfigConstKeys.SystemConfigKeys.AppMinimumAge.toString()) ?: 0

    /** How far before today the sign-up date-of-birth picker opens: [defaultAgeYears] years. */
    fun defaultDateOfBirthOffset(): Years = Years.years(defaultAgeYears())

    /** The genders an account can give, with the code the account server gets for each. */
    enum class Gender(val id: String) {
        MALE("male"),
        FEMALE("female"),
        OTHER("other")
    }

    /** The name the app shows for the signed-in user: the account's email address, or "" without one. */
    fun resolveDisplayName(context: Context, email: String?): String = email?.trim().orEmpty()

    /** The grams one carbohydrate serving may be set to. */
    object ServingSizeLimits {
        val servingSizeRange = ServingSizeRange(minimum = 10f, maximum = 20f)
    }

    class ServingSizeRange(val minimum: Float, val maximum: Float)

    /** The error codes a failed sensor scan is logged with. */
    enum class SensorScanType(val value: Int) {
        ScanError(335),
        ReplaceSensor(365),
        IncompatibleSensor(367),
        SensorNotYours(372)
    }

    /** The glucose alarm channels whose state decides whether an alarm can sound. */
    object AlarmChannels {
        fun primaryAlarmChannel(): String = "Low Glucose Notification Channel ID"
        fun secondaryAlarmChannel(): String = "High Glucose Notification Channel ID"
        fun tertiaryAlarmChannel(): String = "Signal Loss Notification Channel ID"
        fun lowAlarmChannel(): String = "Fixed Low Notification Channel ID"
    }

    /** The time in ranges report's standard range bounds in mg/dL. */
    object StandardRange {
        fun bounds(): IntArray = intArrayOf(54, 70, 180, 250, 400)
    }
}
