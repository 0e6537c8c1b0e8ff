/*
 * Exposes user settings: serving size from preferences, glucose and carb units from AppConfig, and
 * display strings derived from them. glucoseUnit first reads the unit-of-measure config value. A
 * value of "mg" or "mmol" fixes the unit, and any other value, such as "both" or none, falls back
 * to the runtime key written by setGlucoseUnit. The carb unit uses its own runtime key and
 * defaults to grams.
 */
package com.renlalio.trident.app.ui.settings.data

import app.units2.CarbUnit
import app.units2.GlucoseUnit
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.storage.preference.PreferenceService
import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import com.freestylelibre3.app.es.R

object SettingsManager: UnitSettings {

    /**
     * Read when the object is first accessed, so ServiceDirectory.INSTANCE must already be set up
     * by then.
     */
    private val serviceDirectory: ServiceDirectory = ServiceDirectory.INSTANCE
    private val preference: PreferenceService = serviceDirectory.storageService.getPreferences()
    private val appConfig = AppConfig

    private const val PREFKEY_SERVING_SIZE_VALUE = "PREFKEY_SERVING_SIZE_VALUE"

    const val MG_PER_DECILITER_CONFIG_VALUE: String = "mg"
    const val MMOL_PER_LITER_CONFIG_VALUE: String = "mmol"
    const val UOM_CONFIG_VALUE_BOTH: String = "both"

    /**
     * Null when no serving size was stored; the boxed Float type lets the read return the null
     * default.
     */
    override val servingSize: Float?
        get() {
            return preference.read(
                PREFKEY_SERVING_SIZE_VALUE,
                Float::class.javaObjectType,
                null,
            )
        }

    fun setServingSize(servingSize: Float) {
        preference[PREFKEY_SERVING_SIZE_VALUE] = servingSize
    }

    /** The name of the user's country, in the phone's language. */
    fun getCountry(): String =
        AppCountryResolver.resolveCountryName(serviceDirectory.getApplication(), AppPreferences.getCountryCode())

    fun setThreshold(threshold: Float) {
        preference["PREFKEY_THRESHOLD_VALUE"] = threshold
    }

    /** The text size scale factor the screens use. */
    fun setTextScale(textScale: Float) {
        preference["PREFKEY_TEXT_SCALE_VALUE"] = textScale
    }

    val glucoseUnit: GlucoseUnit?
        get() {
            val configValue = appConfig.retrieveConfigurationForKey(
                configName = AppConfigConstKeys.UserSettingsKeys.UnitOfMeasure.toString(),
            ) as? String

            // Example: a config value of "mmol" yields MMOL_PER_LITER whatever setGlucoseUnit
            // stored, while "both" defers to the stored runtime value.
            return when (configValue) {
                MG_PER_DECILITER_CONFIG_VALUE -> GlucoseUnit.MG_PER_DECILITER
                MMOL_PER_LITER_CONFIG_VALUE -> GlucoseUnit.MMOL_PER_LITER
                else -> resolveGlucoseUnitFromConfig()
            }
        }

    /**
     * Only takes effect when the unit-of-measure config is neither "mg" nor "mmol", since
     * glucoseUnit checks that first.
     */
    fun setGlucoseUnit(glucoseUnit: GlucoseUnit) {
        appConfig.loadConfigRuntime(
            settingName = "UserGlucoseUnit",
            setting = glucoseUnit.serializedValue.toString()
        )
    }

    private fun resolveGlucoseUnitFromConfig(): GlucoseUnit? {
        val retrieveConfigurationForKey = appConfig.retrieveConfigurationForKey(
            configName = "UserGlucoseUnit",
        )
        // A missing or non-string value gives null and so a null unit; a string that is not an
        // integer makes toInt throw.
        val serializedValue = (retrieveConfigurationForKey as? String)?.toInt()
        if (serializedValue == GlucoseUnit.MG_PER_DECILITER.serializedValue)
            return GlucoseUnit.MG_PER_DECILITER

        if (serializedValue == GlucoseUnit.MMOL_PER_LITER.serializedValue)
            return GlucoseUnit.MMOL_PER_LITER

        return null
    }

    override var carbUnit: CarbUnit
        get() {
            val retrieveConfigurationForKey = appConfig.retrieveConfigurationForKey(configName = "UserCarbUnit")
            val serializedValue = retrieveConfigurationForKey as? String
            // The setter stores the serialized value as a string, which fromSerializedValue reads
            // back; with nothing stored the unit is GRAMS.
            return if (serializedValue != null) {
                CarbUnit.fromSerializedString(serializedValue) ?: CarbUnit.GRAMS
            } else {
                CarbUnit.GRAMS
            }
        }
        set(carbohydrateUnit) {
            appConfig.loadConfigRuntime(
                settingName = "UserCarbUnit",
                setting = carbohydrateUnit.serializedValue.toString()
            )
        }

    /** The unit-of-measure configuration value: "mg", "mmol" or "both"; null when not configured. */
    fun uom(): String? = appConfig.retrieveConfigurationForKey(
        configName = AppConfigConstKeys.UserSettingsKeys.UnitOfMeasure.toString(),
    ) as? String

    val userName: String
        get() {
            val email = AppPreferences.getCurrentEmail()
            return AppCountryResolver.resolveDisplayName(serviceDirectory.application, email)
        }

    val glucoseUnitLabel: String
        get() {
            // When no glucose unit resolves, the not-specified resource string is returned
            // instead.
            return glucoseUnit?.getUnitLabel(serviceDirectory.application)
                ?: serviceDirectory.application.getString(R.string.unit_of_measurement_not_specified)
        }
}
