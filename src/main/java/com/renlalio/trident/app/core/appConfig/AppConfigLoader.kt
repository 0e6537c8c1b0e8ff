/*
 * Pulls three kinds of remote configuration from RequestAppConfig (an asset list, system settings
 * and user settings) and saves each present value as a named row through AppConfigManager. Every
 * row is marked as RUNTIME-sourced with config type 0. Four public entry points each run one
 * private routine and turn a false result into an IllegalStateException, so callers see either
 * success or an exception. The rebuild path upserts every present user setting, seeds alarm rows
 * and analytics properties, and writes empty values for the profile keys. The update path looks
 * each row up before writing and, for a recognised unit of measure, also pushes the glucose unit
 * to GlucoseSettingsProvider and resets the alarm engine. A setting the payload leaves null is
 * skipped, so any row already stored under that key keeps its old value.
 */
package com.renlalio.trident.app.core.appConfig

import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys.SystemConfigKeys.*
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys.UserSettingsKeys.*
import com.renlalio.trident.app.database.managers.AlarmConfigManager
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.entities.AppConfigEntity
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.startup.Bootstrapper
import com.google.gson.Gson
import app.units2.GlucoseUnit
import settings.AlarmProfile
import app.glucose2.AlarmType
import app.glucose2.ConfigSource
import app.glucose2.GlucoseSettingsProvider

/**
 * Holds no state besides requestAppConfig and has no cache or lock of its own. Every entry point
 * fetches its data afresh and writes straight through the static AppConfigManager and
 * AlarmConfigManager helpers. Calling an entry point twice repeats both the fetch and all of its
 * writes.
 */
class AppConfigLoader(private val requestAppConfig: RequestAppConfig) : IAppConfigLoader {

    /**
     * Reports the alarm switch states as analytics properties, then adds one AlarmConfigManager
     * row for each alarm the settings describe: signal loss, high, low and fixed low. Each add
     * depends on the fields it reads, so a payload without a threshold for high or low adds no row
     * for that alarm. Called only from setUserSettingsStatic; the update path never reaches it.
     * The result is true on every path, even when all the alarm fields are null.
     */
    private fun setAlarmConfigStatic(userSettings: UserSettings): Boolean {
        // A null flag becomes false for the analytics report and for overrideDND. The add calls
        // further down test the raw nullable fields instead, so they can tell null apart from
        // false.
        val fixedLowEn = userSettings.fixedLowAlarmDefaultEnabled ?: false
        // lowEn, highEn and signalEn feed only the analytics report; the add blocks below read the
        // settings fields themselves.
        val lowEn     = userSettings.lowAlarmDefaultEnabled ?: false
        val highEn    = userSettings.highAlarmDefaultEnabled ?: false
        val signalEn  = userSettings.signalLossAlarmDefaultEnabled ?: false
        // Looked up once from ServiceDirectory and reused for all six property calls below.
        val analyticsManager = ServiceDirectory.INSTANCE.analyticsManager

        // Analytics values are the upper-case strings TRUE and FALSE, unlike the lower-case
        // toString text that the config rows store later. For example, a null
        // lowAlarmDefaultEnabled is reported as FALSE.
        analyticsManager.property(
            Properties.Alarms.LowGlucoseAlarmSwitch.key,
            if (lowEn) "TRUE" else "FALSE"
        )
        // This property is sent even when highAlarmDefaultThreshold is null, so it can read TRUE
        // for an alarm that gets no row below.
        analyticsManager.property(
            Properties.Alarms.HighGlucoseAlarmSwitch.key,
            if (highEn) "TRUE" else "FALSE"
        )
        // Signal loss is reported from its flag alone, which matches the add below: that add needs
        // nothing else.
        analyticsManager.property(
            Properties.Alarms.SignalLossAlarmSwitch.key,
            if (signalEn) "TRUE" else "FALSE"
        )
        // This property and the two after it all take their value from fixedLowEn, so the three
        // always send the same string.
        analyticsManager.property(
            Properties.Alarms.HIGH_GLUCOSE_ALARM_OVERRIDE.key,
            if (fixedLowEn) "TRUE" else "FALSE"
        )
        // Same value as the property above. For example, a null fixedLowAlarmDefaultEnabled sends
        // FALSE to both.
        analyticsManager.property(
            Properties.Alarms.LOW_GLUCOSE_ALARM_OVERRIDE.key,
            if (fixedLowEn) "TRUE" else "FALSE"
        )
        analyticsManager.property(
            Properties.Alarms.SIGNAL_LOSS_ALARM_OVERRIDE.key,
            if (fixedLowEn) "TRUE" else "FALSE"
        )

        // The signal loss row needs only its enabled flag to be present. Threshold, tolerance and
        // f_high are fixed at 0.0 because the settings give no level for this alarm type.
        if (userSettings.signalLossAlarmDefaultEnabled != null) {
            // String.toBoolean returns true only for the text true, in any letter case. A Boolean
            // therefore round-trips unchanged, and any other text becomes false. On every row this
            // method adds, overrideDND comes from the fixed-low flag, not from that alarm's own
            // switch.
            AlarmConfigManager.add(
                type = AlarmType.signalLoss.id,
                enabled = userSettings.signalLossAlarmDefaultEnabled.toString().toBoolean(),
                threshold = 0.0,
                soundType = AlarmProfile.custom.typeId,
                soundSetting = AlarmProfile.custom.keyFor(AlarmType.signalLoss),
                tolerance = 0.0,
                f_high = 0.0,
                overrideDND = fixedLowEn
            )
        }
        // The high alarm row is added only when both its switch and its threshold are present; a
        // switch without a threshold adds nothing.
        if (userSettings.highAlarmDefaultEnabled != null && userSettings.highAlarmDefaultThreshold != null) {
            AlarmConfigManager.add(
                type = AlarmType.highGlucose.id,
                enabled = userSettings.highAlarmDefaultEnabled.toString().toBoolean(),
                threshold = userSettings.highAlarmDefaultThreshold.toString().toDouble(),
                soundType = AlarmProfile.custom.typeId,
                soundSetting = AlarmProfile.custom.keyFor(AlarmType.highGlucose),
                tolerance = userSettings.highAlarmDefaultThreshold.toString().toDouble(),
                f_high = 0.0,
                overrideDND = fixedLowEn
            )
        }
        // The low alarm follows the same pairing rule as the high alarm: its enabled flag and its
        // threshold must both be non-null.
        if (userSettings.lowAlarmDefaultEnabled != null && userSettings.lowAlarmDefaultThreshold != null) {
            // All four rows share AlarmProfile.custom.typeId as the sound type. The sound setting
            // comes from keyFor with each alarm's own type, so each row gets a distinct key.
            AlarmConfigManager.add(
                type = AlarmType.lowGlucose.id,
                enabled = userSettings.lowAlarmDefaultEnabled.toString().toBoolean(),
                threshold = userSettings.lowAlarmDefaultThreshold.toString().toDouble(),
                soundType = AlarmProfile.custom.typeId,
                soundSetting = AlarmProfile.custom.keyFor(AlarmType.lowGlucose),
                tolerance = userSettings.lowAlarmDefaultThreshold.toString().toDouble(),
                f_high = 0.0,
                overrideDND = fixedLowEn
            )
        }
        // The fixed low alarm depends on the collapsed fixedLowEn rather than on nullness, so an
        // explicit false skips the row just as null does. When the row is added, fixedLowEn must
        // be true, so its enabled flag is true and overrideDND is true as well.
        if (fixedLowEn && userSettings.fixedLowAlarmDefaultThreshold != null) {
            // f_high is 0.0 on all four rows; no settings field read in this method feeds it.
            AlarmConfigManager.add(
                type = AlarmType.fixedLowGlucose.id,
                enabled = userSettings.fixedLowAlarmDefaultEnabled.toString().toBoolean(),
                threshold = userSettings.fixedLowAlarmDefaultThreshold.toString().toDouble(),
                soundType = AlarmProfile.custom.typeId,
                soundSetting = AlarmProfile.custom.keyFor(AlarmType.fixedLowGlucose),
                tolerance = userSettings.fixedLowAlarmDefaultThreshold.toString().toDouble(),
                f_high = 0.0,
                overrideDND = fixedLowEn
            )
        }

        // Both branches yield true, whatever the three tested fields hold.
        return if (userSettings.signalLossAlarmDefaultEnabled != null || userSettings.highAlarmDefaultEnabled != null || userSettings.lowAlarmDefaultEnabled != null) {
            true
        } else {
            true
        }
    }

    /**
     * Fetches the asset list, serialises it back to JSON with Gson, and stores that text under the
     * AssetListJson key. Returns false when the fetch gives null or when serialising or storing
     * throws. An exception raised by the fetch itself happens outside the try and reaches the
     * caller as is.
     */
    private fun setAssetListConfigFromServer(): Boolean {
        // A null payload returns false before any row is touched, so the previously stored asset
        // list stays in place.
        val assetListConfig = requestAppConfig.getAssetListConfigJSON()
            ?: return false

        try {
            // A new Gson instance is built on each call. The stored value is the JSON Gson
            // produces for the fetched object, not the raw text the server sent.
            val valueString = Gson().toJson(assetListConfig)
            // Find-then-update: an existing row is changed in place, and upsert is used only when
            // no row with this name exists.
            val existedConfig =
                AppConfigManager.findByName(AssetListJson.toString())
            if (existedConfig != null) {
                // Config type 0 and the RUNTIME source are reapplied even to an existing row, so a
                // row created from another source is relabelled as runtime on every refresh.
                existedConfig.configType = 0
                existedConfig.source = ConfigSource.RUNTIME.value
                existedConfig.configValue = valueString
                // The three field changes above exist only on the in-memory entity until this call
                // writes them back.
                AppConfigManager.update(existedConfig)
            } else {
                // Insert path, taken only when findByName found no row with this name.
                AppConfigManager.upsert(
                    AssetListJson.toString(),
                    0,
                    valueString,
                    ConfigSource.RUNTIME
                )
            }
        } catch (ex: Exception) {
            // Any failure inside the try, from Gson or from either manager call, is printed and
            // turned into false. loadAssetConfigFromServer then reports that false as an
            // IllegalStateException.
            ex.printStackTrace()
            return false
        }

        // Reached only when the store completed without throwing.
        return true
    }

    /**
     * Copies each non-null field of the system config into its own named row, using
     * find-then-update. addToDB is only passed on to getSystemConfigJSON; this method writes rows
     * whatever its value. The only caller, loadConfigFromServer, passes true. Returns false only
     * when the fetch yields null; exceptions from the managers propagate.
     */
    private fun setSystemConfigFromServer(addToDB: Boolean): Boolean {
        // A null system config returns false at once, and none of the rows below is written or
        // changed.
        val systemConfig =
            requestAppConfig.getSystemConfigJSON(addToDB) ?: return false
        // Shared by every block below. Each block assigns it afresh from findByName before reading
        // it, so a row found for one key is never applied to another key.
        var existingConfig: AppConfigEntity? = null
        // The registration number is handled first; a payload without it leaves any stored
        // registration number unchanged.
        if (systemConfig.appRegistrationNumber != null) {
            existingConfig =
                AppConfigManager.findByName(AppRegistrationNumber.toString())
            // An existing row is relabelled as runtime and given the new value in place, so no
            // second row with this name is created.
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                // toString turns the field, whatever its type, into the stored text; for example,
                // the number 12 is saved as 12.
                existingConfig.configValue = systemConfig.appRegistrationNumber.toString()
                AppConfigManager.update(existingConfig)
            } else {
                // Reached only when findByName returned null for this key.
                AppConfigManager.upsert(
                    AppRegistrationNumber.toString(),
                    0,
                    systemConfig.appRegistrationNumber.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The gateway row is skipped entirely when the field is null, so a payload that omits it
        // keeps the stored gateway.
        if (systemConfig.newYuGateway != null) {
            existingConfig =
                AppConfigManager.findByName(NewYuGateway.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.newYuGateway.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    NewYuGateway.toString(),
                    0,
                    systemConfig.newYuGateway.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The product standard number follows the same null-skip and find-then-update rules as the
        // registration number.
        if (systemConfig.appProductStandardNumber != null) {
            existingConfig =
                AppConfigManager.findByName(AppProductStandardNumber.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.appProductStandardNumber.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppProductStandardNumber.toString(),
                    0,
                    systemConfig.appProductStandardNumber.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The value stored under AppVersionStringWhenSetKey is whatever the server payload
        // carries; nothing here reads the running build's version.
        if (systemConfig.appVersionStringWhenSetKey != null) {
            existingConfig =
                AppConfigManager.findByName(AppVersionStringWhenSetKey.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.appVersionStringWhenSetKey.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppVersionStringWhenSetKey.toString(),
                    0,
                    systemConfig.appVersionStringWhenSetKey.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The default serving size is stored as the field's toString text, so anyone reading this
        // row gets a string back, not a number.
        if (systemConfig.appDefaultServingSize != null) {
            existingConfig =
                AppConfigManager.findByName(AppDefaultServingSize.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.appDefaultServingSize.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppDefaultServingSize.toString(),
                    0,
                    systemConfig.appDefaultServingSize.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Minimum age row. When the payload lacks it, whatever a previous call stored stays.
        if (systemConfig.appMinimumAge != null) {
            existingConfig = AppConfigManager.findByName(AppMinimumAge.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.appMinimumAge.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppMinimumAge.toString(),
                    0,
                    systemConfig.appMinimumAge.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // From this block on, several fields are assigned with the not-null assertion instead of
        // toString; the null check just above guards each one.
        if (systemConfig.newYuUrl != null) {
            existingConfig = AppConfigManager.findByName(NewYuUrl.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                // Passed as is. For a String, this gives the same text that toString would.
                existingConfig.configValue = systemConfig.newYuUrl!!
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    NewYuUrl.toString(),
                    0,
                    systemConfig.newYuUrl!!,
                    ConfigSource.RUNTIME
                )
            }
        }
        // The sandbox URL is the only system key written on every successful call; a null field is
        // replaced by a fixed default before it is stored.
        var sandboxUrl = systemConfig.sandboxUrl
        if (sandboxUrl == null) {
            // This fallback is used only when the payload omits sandboxUrl. An existing sandbox
            // row is then overwritten with the default, not left as it was.
            sandboxUrl = "https://mockserver.example"
        }
        // sandboxUrl is non-null from here on, so this store has no presence check around it.
        existingConfig = AppConfigManager.findByName(SandboxUrl.toString())
        if (existingConfig != null) {
            existingConfig.configType = 0
            existingConfig.source = ConfigSource.RUNTIME.value
            existingConfig.configValue = sandboxUrl
            AppConfigManager.update(existingConfig)
        } else {
            AppConfigManager.upsert(
                SandboxUrl.toString(),
                0,
                sandboxUrl!!,
                ConfigSource.RUNTIME
            )
        }
        // Domain row. The update branch uses the not-null assertion and the insert branch uses
        // toString; both give the same text for a String.
        if (systemConfig.newYuDomain != null) {
            existingConfig = AppConfigManager.findByName(NewYuDomain.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.newYuDomain!!
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    NewYuDomain.toString(),
                    0,
                    systemConfig.newYuDomain.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // API key row, stored as plain configValue text like every other key written here.
        if (systemConfig.newYuApiKey != null) {
            existingConfig = AppConfigManager.findByName(NewYuApiKey.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.newYuApiKey!!
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    NewYuApiKey.toString(),
                    0,
                    systemConfig.newYuApiKey.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Share URL row; a null field leaves any stored share URL unchanged.
        if (systemConfig.newYuShareUrl != null) {
            existingConfig = AppConfigManager.findByName(NewYuShareUrl.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.newYuShareUrl!!
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    NewYuShareUrl.toString(),
                    0,
                    systemConfig.newYuShareUrl.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Each of the four OneStep rows (base URL, issuer, subject and audience) is handled on its
        // own. A payload carrying only some of them updates only those rows.
        if (systemConfig.oneStepBaseUrl != null) {
            existingConfig = AppConfigManager.findByName(OneStepBaseUrl.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.oneStepBaseUrl!!
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    OneStepBaseUrl.toString(),
                    0,
                    systemConfig.oneStepBaseUrl.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The issuer row follows the same rules as the base URL above it.
        if (systemConfig.oneStepIssuer != null) {
            existingConfig = AppConfigManager.findByName(OneStepIssuer.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.oneStepIssuer!!
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    OneStepIssuer.toString(),
                    0,
                    systemConfig.oneStepIssuer.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The subject row is written only when the payload carries a subject.
        if (systemConfig.oneStepSubject != null) {
            existingConfig = AppConfigManager.findByName(OneStepSubject.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.oneStepSubject!!
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    OneStepSubject.toString(),
                    0,
                    systemConfig.oneStepSubject.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The audience row is the last of the four OneStep values.
        if (systemConfig.oneStepAudience != null) {
            existingConfig = AppConfigManager.findByName(OneStepAudience.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.oneStepAudience!!
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    OneStepAudience.toString(),
                    0,
                    systemConfig.oneStepAudience.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The version for registration numbers is stored as toString text, so a numeric version
        // keeps its default string form.
        if (systemConfig.versionForRegistrationNumbers != null) {
            existingConfig =
                AppConfigManager.findByName(VersionForRegistrationNumbers.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.versionForRegistrationNumbers.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    VersionForRegistrationNumbers.toString(),
                    0,
                    systemConfig.versionForRegistrationNumbers.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // When the server supplies an installation id, an existing local row with this name is
        // overwritten with the server's value.
        if (systemConfig.installationId != null) {
            existingConfig = AppConfigManager.findByName(InstallationId.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = systemConfig.installationId.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    InstallationId.toString(),
                    0,
                    systemConfig.installationId.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Reached once the fetch was non-null and every present field was stored; a failed store
        // throws rather than returning false.
        return true
    }

    /**
     * Full rebuild path. It fetches user settings, seeds alarms and analytics through
     * setAlarmConfigStatic, upserts every present setting directly, and ends by writing empty
     * values for a fixed list of profile keys. Unlike updateUserSettingsStatic, it does no
     * findByName lookup and does not call GlucoseSettingsProvider or the alarm manager.
     */
    private fun setUserSettingsStatic(): Boolean {
        // A null result returns false before any alarm row, analytics property or config row is
        // written.
        val userSettings = requestAppConfig.getUserSettingJSON(false)
            ?: return false

        // Runs before the config rows, so alarm rows and analytics properties are already written
        // if a later upsert throws.
        setAlarmConfigStatic(userSettings)
        // Every block from here calls upsert directly with the key name, type 0, the value text
        // and the RUNTIME source; no row is looked up first.
        if (userSettings.auBlock != null) {
            AppConfigManager.upsert(
                AUBlock.toString(),
                0, userSettings.auBlock.toString(),
                ConfigSource.RUNTIME
            )
        }

        // Branding row; the value is the field's toString text.
        if (userSettings.aboutMenuBranding != null) {
            AppConfigManager.upsert(
                AboutMenuBranding.toString(),
                0, userSettings.aboutMenuBranding.toString(),
                ConfigSource.RUNTIME
            )
        }

        // Country code row. This is a separate row from the Country key written further down.
        if (userSettings.countryCode != null) {
            AppConfigManager.upsert(
                CountryCode.toString(),
                0, userSettings.countryCode.toString(),
                ConfigSource.RUNTIME
            )
        }

        // The unit of measure is stored verbatim first, then mapped to a glucose unit only when it
        // is exactly mmol or mg.
        if (userSettings.unitOfMeasure != null) {
            AppConfigManager.upsert(
                UnitOfMeasure.toString(),
                0, userSettings.unitOfMeasure!!,
                ConfigSource.RUNTIME
            )
            // String equals here is exact and case-sensitive, so values such as MMOL or mmol/L are
            // still stored above but skip the glucose unit row.
            if (userSettings.unitOfMeasure.equals("mmol") || userSettings.unitOfMeasure.equals("mg")) {

                // mmol maps to MMOL_PER_LITER. The only other value that reaches this point is mg,
                // which maps to MG_PER_DECILITER.
                val glucoseUnit =
                    userSettings.unitOfMeasure.equals("mmol").let {
                        if (it) GlucoseUnit.MMOL_PER_LITER
                        else GlucoseUnit.MG_PER_DECILITER
                    }
                // Stores the unit's serializedValue as text under the runtime UserGlucoseUnit key.
                // Unlike the update path, this does not call GlucoseSettingsProvider or reset the
                // alarm engine.
                AppConfigManager.upsert(
                    AppConfigConstKeys.UserSettingsRuntimeKeys.UserGlucoseUnit.toString(),
                    0,
                    value = glucoseUnit.serializedValue.toString(),
                    ConfigSource.RUNTIME
                )
            }

        }

        // The HIPAA flag is written as the literal true or false. Comparing with true maps any
        // non-true value to false.
        if (userSettings.enableHIPAA != null) {
            AppConfigManager.upsert(
                EnableHIPAA.toString(), 0,
                if (userSettings.enableHIPAA == true) "true" else "false",
                ConfigSource.RUNTIME
            )
        }
        // The manual BG switch is stored as its toString text, so a Boolean true reads back as the
        // string true.
        if (userSettings.enableManualBg != null) {
            AppConfigManager.upsert(
                EnableManualBg.toString(), 0,
                userSettings.enableManualBg.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Manufacturer address row, written only when the payload carries an address.
        if (userSettings.manufacturerAddress != null) {
            AppConfigManager.upsert(
                ManufacturerAddress.toString(), 0,
                userSettings.manufacturerAddress.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The UDI display flag and the Android UDI value below are two separate rows, each written
        // only when its own field is present.
        if (userSettings.showUdi != null) {
            AppConfigManager.upsert(
                ShowUdi.toString(), 0,
                userSettings.showUdi.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.androidUdi != null) {
            AppConfigManager.upsert(
                AndroidUdi.toString(), 0,
                userSettings.androidUdi.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The flags from here down to enableQuickReferenceGuide all follow one rule: a null field
        // writes nothing, and any other value is stored as its toString text.
        if (userSettings.enableSensorTransition != null) {
            AppConfigManager.upsert(
                EnableSensorTransition.toString(), 0,
                userSettings.enableSensorTransition.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.enableNonActionableIcon != null) {
            AppConfigManager.upsert(
                EnableNonActionableIcon.toString(), 0,
                userSettings.enableNonActionableIcon.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The SKU is stored as text; a SKU that arrives as a number is stored in that number's
        // default text form.
        if (userSettings.skuNumber != null) {
            AppConfigManager.upsert(
                SkuNumber.toString(), 0,
                userSettings.skuNumber.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.enableProductInsert != null) {
            AppConfigManager.upsert(
                EnableProductInsert.toString(), 0,
                userSettings.enableProductInsert.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.enableSafetyInformation != null) {
            AppConfigManager.upsert(
                EnableSafetyInformation.toString(), 0,
                userSettings.enableSafetyInformation.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The build-date flag and the medical-device flag below are independent rows.
        if (userSettings.showBuildDateOnAboutScreen != null) {
            AppConfigManager.upsert(
                ShowBuildDateOnAboutScreen.toString(), 0,
                userSettings.showBuildDateOnAboutScreen.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.showMedicalDeviceOnAboutScreen != null) {
            AppConfigManager.upsert(
                ShowMedicalDeviceOnAboutScreen.toString(), 0,
                userSettings.showMedicalDeviceOnAboutScreen.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Order-sensors URL, stored as the field's text.
        if (userSettings.orderSensorsUrl != null) {
            AppConfigManager.upsert(
                OrderSensorsUrl.toString(), 0,
                userSettings.orderSensorsUrl.toString(),
                ConfigSource.RUNTIME
            )
        }
        // PuckGens is stored with toString. If the payload field is a list or an object, the
        // stored text is that type's toString form, not JSON.
        if (userSettings.puckGens != null) {
            AppConfigManager.upsert(
                PuckGens.toString(), 0,
                userSettings.puckGens.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The global alarm switch is stored as text only; this block does not add or change any
        // AlarmConfigManager row.
        if (userSettings.enableAlarms != null) {
            AppConfigManager.upsert(
                EnableAlarms.toString(), 0,
                userSettings.enableAlarms.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.marketLevel != null) {
            AppConfigManager.upsert(
                MarketLevel.toString(), 0,
                userSettings.marketLevel.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The unlimited and limited late-join flags are separate keys, each written independently
        // of the other.
        if (userSettings.enableUnlimitedLateJoin != null) {
            AppConfigManager.upsert(
                EnableUnlimitedLateJoin.toString(), 0,
                userSettings.enableUnlimitedLateJoin.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.enableLimitedLateJoin != null) {
            AppConfigManager.upsert(
                EnableLimitedLateJoin.toString(), 0,
                userSettings.enableLimitedLateJoin.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.enableEstimatedA1cReport != null) {
            AppConfigManager.upsert(
                EnableEstimatedA1cReport.toString(), 0,
                userSettings.enableEstimatedA1cReport.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The minimum actionable id is stored as the toString text of its numeric or string form.
        if (userSettings.minimumActionableId != null) {
            AppConfigManager.upsert(
                MinimumActionableId.toString(), 0,
                userSettings.minimumActionableId.toString(),
                ConfigSource.RUNTIME
            )
        }
        // CE mark display flag; a null field leaves any stored flag in place.
        if (userSettings.showCeMark != null) {
            AppConfigManager.upsert(
                ShowCeMark.toString(), 0,
                userSettings.showCeMark.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.showPartOfFamilyMessage != null) {
            AppConfigManager.upsert(
                ShowPartOfFamilyMessage.toString(), 0,
                userSettings.showPartOfFamilyMessage.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The text-to-speech, quick start guide and quick reference guide flags are each gated on
        // their own field.
        if (userSettings.enableTextToSpeech != null) {
            AppConfigManager.upsert(
                EnableTextToSpeech.toString(), 0,
                userSettings.enableTextToSpeech.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.enableQuickStartGuide != null) {
            AppConfigManager.upsert(
                EnableQuickStartGuide.toString(), 0,
                userSettings.enableQuickStartGuide.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.enableQuickReferenceGuide != null) {
            AppConfigManager.upsert(
                EnableQuickReferenceGuide.toString(), 0,
                userSettings.enableQuickReferenceGuide.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The attenuation minimum id and the three attenuation switches after it are four separate
        // rows, so a payload may set some and omit others.
        if (userSettings.attenuationMinimumIdToEnable != null) {
            AppConfigManager.upsert(
                AttenuationMinimumIdToEnable.toString(), 0,
                userSettings.attenuationMinimumIdToEnable.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.attenuationEnableEsaDetection != null) {
            AppConfigManager.upsert(
                AttenuationEnableEsaDetection.toString(), 0,
                userSettings.attenuationEnableEsaDetection.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.attenuationEnableEsaCorrection != null) {
            AppConfigManager.upsert(
                AttenuationEnableEsaCorrection.toString(), 0,
                userSettings.attenuationEnableEsaCorrection.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.attenuationEnableLsaCorrection != null) {
            AppConfigManager.upsert(
                AttenuationEnableLsaCorrection.toString(), 0,
                userSettings.attenuationEnableLsaCorrection.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Masked mode row, stored as the field's toString text.
        if (userSettings.maskedMode != null) {
            AppConfigManager.upsert(
                MaskedMode.toString(), 0,
                userSettings.maskedMode.toString(),
                ConfigSource.RUNTIME
            )
        }
        // These alarm default rows hold, as plain config text, the same fields that
        // setAlarmConfigStatic already turned into AlarmConfigManager rows above.
        if (userSettings.fixedLowAlarmDefaultEnabled != null) {
            AppConfigManager.upsert(
                FixedLowAlarmDefaultEnabled.toString(), 0,
                userSettings.fixedLowAlarmDefaultEnabled.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Unlike the alarm row, this threshold is stored as the field's toString text and is never
        // parsed, so a non-numeric value is saved here without error.
        if (userSettings.fixedLowAlarmDefaultThreshold != null) {
            AppConfigManager.upsert(
                FixedLowAlarmDefaultThreshold.toString(), 0,
                userSettings.fixedLowAlarmDefaultThreshold.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.highAlarmDefaultEnabled != null) {
            AppConfigManager.upsert(
                HighAlarmDefaultEnabled.toString(), 0,
                userSettings.highAlarmDefaultEnabled.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The high threshold row is written even when highAlarmDefaultEnabled is null, although no
        // high AlarmConfigManager row was added in that case.
        if (userSettings.highAlarmDefaultThreshold != null) {
            AppConfigManager.upsert(
                HighAlarmDefaultThreshold.toString(), 0,
                userSettings.highAlarmDefaultThreshold.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.lowAlarmDefaultEnabled != null) {
            AppConfigManager.upsert(
                LowAlarmDefaultEnabled.toString(), 0,
                userSettings.lowAlarmDefaultEnabled.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The low threshold is stored under its own key, whether or not a low alarm row was added.
        if (userSettings.lowAlarmDefaultThreshold != null) {
            AppConfigManager.upsert(
                LowAlarmDefaultThreshold.toString(), 0,
                userSettings.lowAlarmDefaultThreshold.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Auto-dismiss setting; it plays no part in the alarm rows added earlier.
        if (userSettings.autoDismissAlarm != null) {
            AppConfigManager.upsert(
                AutoDismissAlarm.toString(), 0,
                userSettings.autoDismissAlarm.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Signal loss enabled flag, kept as text beside the alarm row built from the same field.
        if (userSettings.signalLossAlarmDefaultEnabled != null) {
            AppConfigManager.upsert(
                SignalLossAlarmDefaultEnabled.toString(), 0,
                userSettings.signalLossAlarmDefaultEnabled.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Compatible sensor URL row.
        if (userSettings.compatibleSensorUrl != null) {
            AppConfigManager.upsert(
                CompatibleSensorUrl.toString(), 0,
                userSettings.compatibleSensorUrl.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.legacyUDO != null) {
            AppConfigManager.upsert(
                LegacyUDO.toString(), 0,
                userSettings.legacyUDO.toString(),
                ConfigSource.RUNTIME
            )
        }
        // settingsUOM is a separate key from UnitOfMeasure above, and no glucose unit mapping is
        // applied to it.
        if (userSettings.settingsUOM != null) {
            AppConfigManager.upsert(
                SettingsUOM.toString(), 0,
                userSettings.settingsUOM.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Carbohydrate units, stored as given.
        if (userSettings.carbohydrateUnits != null) {
            AppConfigManager.upsert(
                CarbohydrateUnits.toString(), 0,
                userSettings.carbohydrateUnits.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The low and high report bounds are separate rows, each written only when present, so one
        // can change while the other keeps an older value.
        if (userSettings.reportRangeLow != null) {
            AppConfigManager.upsert(
                ReportRangeLow.toString(), 0,
                userSettings.reportRangeLow.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.reportRangeHigh != null) {
            AppConfigManager.upsert(
                ReportRangeHigh.toString(), 0,
                userSettings.reportRangeHigh.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Data retention row, stored as the field's text.
        if (userSettings.dataRetention != null) {
            AppConfigManager.upsert(
                DataRetention.toString(), 0,
                userSettings.dataRetention.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Country row, distinct from CountryCode above.
        if (userSettings.country != null) {
            AppConfigManager.upsert(
                Country.toString(), 0,
                userSettings.country.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The two vitamin C warning settings are written independently of each other.
        if (userSettings.vitaminCWarningFirstStart != null) {
            AppConfigManager.upsert(
                VitaminCWarningFirstStart.toString(), 0,
                userSettings.vitaminCWarningFirstStart.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.vitaminCWarningActivation != null) {
            AppConfigManager.upsert(
                VitaminCWarningActivation.toString(), 0,
                userSettings.vitaminCWarningActivation.toString(),
                ConfigSource.RUNTIME
            )
        }
        // RWE-optional and sign-in-optional flags, each stored as toString text.
        if (userSettings.rweOptional != null) {
            AppConfigManager.upsert(
                RWEOptional.toString(), 0,
                userSettings.rweOptional.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.signInOptional != null) {
            AppConfigManager.upsert(
                SignInOptional.toString(), 0,
                userSettings.signInOptional.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.symptomsDoNotMatch != null) {
            AppConfigManager.upsert(
                SymptomsDoNotMatch.toString(), 0,
                userSettings.symptomsDoNotMatch.toString(),
                ConfigSource.RUNTIME
            )
        }
        // User account mode, stored as given.
        if (userSettings.userAccountMode != null) {
            AppConfigManager.upsert(
                UserAccountMode.toString(), 0,
                userSettings.userAccountMode.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Termination alarm setting, stored only as a config row; no alarm row is added for it.
        if (userSettings.terminationAlarm != null) {
            AppConfigManager.upsert(
                TerminationAlarm.toString(), 0,
                userSettings.terminationAlarm.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The compatibility check flag and the compatibility guide URL below are separate keys.
        if (userSettings.compatibilityCheck != null) {
            AppConfigManager.upsert(
                CompatibilityCheck.toString(), 0,
                userSettings.compatibilityCheck.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.compatibilityGuideURL != null) {
            AppConfigManager.upsert(
                CompatibilityGuideURL.toString(), 0,
                userSettings.compatibilityGuideURL.toString(),
                ConfigSource.RUNTIME
            )
        }
        // VitCPuckGen is a different key from PuckGens, and it is also stored with toString.
        if (userSettings.vitCPuckGen != null) {
            AppConfigManager.upsert(
                VitCPuckGen.toString(), 0,
                userSettings.vitCPuckGen.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.altGlucoseScreens != null) {
            AppConfigManager.upsert(
                AltGlucoseScreens.toString(), 0,
                userSettings.altGlucoseScreens.toString(),
                ConfigSource.RUNTIME
            )
        }
        // User thresholds are stored with toString. If the field is a structured object, the row
        // holds that object's toString form.
        if (userSettings.userThresholds != null) {
            AppConfigManager.upsert(
                UserThresholds.toString(), 0,
                userSettings.userThresholds.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Extra account info and zip code country rows.
        if (userSettings.extraAccountInfo != null) {
            AppConfigManager.upsert(
                ExtraAccountInfo.toString(), 0,
                userSettings.extraAccountInfo.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.zipCodeCountry != null) {
            AppConfigManager.upsert(
                ZipCodeCountry.toString(), 0,
                userSettings.zipCodeCountry.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The app messaging switch, API key and SDK endpoint are three rows, each gated on its own
        // field.
        if (userSettings.appMessaging != null) {
            AppConfigManager.upsert(
                AppMessaging.toString(), 0,
                userSettings.appMessaging.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.appMessagingAPIKey != null) {
            AppConfigManager.upsert(
                AppMessagingAPIKey.toString(), 0,
                userSettings.appMessagingAPIKey.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.appMessagingSDKEndpoint != null) {
            AppConfigManager.upsert(
                AppMessagingSDKEndpoint.toString(), 0,
                userSettings.appMessagingSDKEndpoint.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.selectSensorSupport != null) {
            AppConfigManager.upsert(
                SelectSensorSupport.toString(), 0,
                userSettings.selectSensorSupport.toString(),
                ConfigSource.RUNTIME
            )
        }
        // The analytics switch and crash tracking switch are stored here. The keys and identifiers
        // that go with them are written a few blocks further down.
        if (userSettings.appAnalytics != null) {
            AppConfigManager.upsert(
                AppAnalytics.toString(), 0,
                userSettings.appAnalytics.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.appCrashTracking != null) {
            AppConfigManager.upsert(
                AppCrashTracking.toString(), 0,
                userSettings.appCrashTracking.toString(),
                ConfigSource.RUNTIME
            )
        }

        // The analytics API key and the crash tracking DSN, organization and project each get
        // their own row.
        if (userSettings.appAnalyticsAPIKey != null) {
            AppConfigManager.upsert(
                AppAnalyticsAPIKey.toString(), 0,
                userSettings.appAnalyticsAPIKey.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.appCrashTrackingDSN != null) {
            AppConfigManager.upsert(
                AppCrashTrackingDSN.toString(), 0,
                userSettings.appCrashTrackingDSN.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.appCrashTrackingOrganization != null) {
            AppConfigManager.upsert(
                AppCrashTrackingOrganization.toString(), 0,
                userSettings.appCrashTrackingOrganization.toString(),
                ConfigSource.RUNTIME
            )
        }
        if (userSettings.appCrashTrackingProject != null) {
            AppConfigManager.upsert(
                AppCrashTrackingProject.toString(), 0,
                userSettings.appCrashTrackingProject.toString(),
                ConfigSource.RUNTIME
            )
        }
        // Staging messaging values use their own keys, separate from the messaging key and
        // endpoint above.
        if (userSettings.stagingAppMessagingAPIKey != null) {
            AppConfigManager.upsert(
                StagingAppMessagingAPIKey.toString(), 0,
                userSettings.stagingAppMessagingAPIKey.toString(),
                ConfigSource.RUNTIME
            )
        }

        if (userSettings.stagingAppMessagingSDKEndpoint != null) {
            AppConfigManager.upsert(
                StagingAppMessagingSDKEndpoint.toString(), 0,
                userSettings.stagingAppMessagingSDKEndpoint.toString(),
                ConfigSource.RUNTIME
            )
        }

        // Profile keys are named through rawValue rather than toString. On every rebuild, each one
        // is written with an empty value, whatever the payload contained.
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.UserToken.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )

        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.AccountId.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        // First and last name are written empty in the same way.
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.FirstName.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.LastName.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        // Guardian name keys are included in the same set of empty writes.
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.GuardianFirstName.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.GuardianLastName.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.UserName.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        // Email and date of birth are written empty in the same way.
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.Email.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.DateOfBirth.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        // Culture, timezone and domain data follow the same pattern.
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.Culture.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.Timezone.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.DomainData.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        // Minor rule and the two consent keys after it are also written empty.
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.MinorRule.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.RweConsent.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.HipaaConsent.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        // The last profile key written empty; the method returns right after it.
        AppConfigManager.upsert(
            AppConfigConstKeys.UserProfileKeys.LastloginAccountId.rawValue,
            0, "",
            ConfigSource.RUNTIME
        )
        // True once the fetched settings were non-null; a failing write throws rather than
        // producing false.
        return true
    }

    /**
     * Update path. It applies each present user setting with find-then-update, so an existing row
     * is changed in place and upsert is used only when none exists. It does not call
     * setAlarmConfigStatic and does not write empty values for the profile keys. It is the only
     * path that pushes a recognised glucose unit into GlucoseSettingsProvider and resets the alarm
     * engine.
     */
    private fun updateUserSettingsStatic(): Boolean {
        // Uses the same fetch call and argument as the rebuild path. A null result returns false
        // before anything is written.
        val userSettings = requestAppConfig.getUserSettingJSON(false)
            ?: return false
        // Shared by all the blocks below. Each block assigns it from findByName before using it,
        // so an entity found for one key is never reused for another.
        var existingConfig: AppConfigEntity? = null

        // AUBlock row; an existing entity is relabelled as RUNTIME with type 0 before being
        // updated.
        if (userSettings.auBlock != null) {
            existingConfig =
                AppConfigManager.findByName(AUBlock.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.auBlock.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AUBlock.toString(),
                    0,
                    userSettings.auBlock.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }

        // Branding is updated in place when a row exists, otherwise inserted.
        if (userSettings.aboutMenuBranding != null) {
            existingConfig =
                AppConfigManager.findByName(AboutMenuBranding.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.aboutMenuBranding.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AboutMenuBranding.toString(),
                    0,
                    userSettings.aboutMenuBranding.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }

        // Country code follows the same find-then-update steps.
        if (userSettings.countryCode != null) {
            existingConfig =
                AppConfigManager.findByName(CountryCode.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.countryCode.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    CountryCode.toString(),
                    0,
                    userSettings.countryCode.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }

        // The unit of measure is stored first, then checked for the two recognised values.
        if (userSettings.unitOfMeasure != null) {
            existingConfig =
                AppConfigManager.findByName(UnitOfMeasure.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                // The update branch stores toString text and the insert branch uses the not-null
                // assertion; for a String both give the same text.
                existingConfig.configValue = userSettings.unitOfMeasure.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    UnitOfMeasure.toString(),
                    0,
                    userSettings.unitOfMeasure!!,
                    ConfigSource.RUNTIME
                )
            }

            // The match is exact and case-sensitive: only mmol or mg gets past this check. Any
            // other value is still stored above but changes nothing else.
            if (userSettings.unitOfMeasure.equals("mmol") || userSettings.unitOfMeasure.equals("mg")) {

                // mmol maps to MMOL_PER_LITER; mg maps to MG_PER_DECILITER.
                val glucoseUnit =
                    userSettings.unitOfMeasure.equals("mmol").let {
                        if (it) GlucoseUnit.MMOL_PER_LITER
                        else GlucoseUnit.MG_PER_DECILITER
                    }

                // Looked up separately from existingConfig, so the unit-of-measure entity found
                // above is not overwritten by the glucose unit row.
                var existedGlucoseUOMConfig =
                    AppConfigManager.findByName(
                        AppConfigConstKeys.UserSettingsRuntimeKeys.UserGlucoseUnit.toString()
                    )

                if (existedGlucoseUOMConfig != null) {
                    existedGlucoseUOMConfig.configType = 0
                    existedGlucoseUOMConfig.source = ConfigSource.RUNTIME.value
                    // Stores the unit's serializedValue as text, the same form the rebuild path
                    // writes.
                    existedGlucoseUOMConfig.configValue = glucoseUnit.serializedValue.toString()
                    AppConfigManager.update(existedGlucoseUOMConfig)
                } else {
                    AppConfigManager.upsert(
                        AppConfigConstKeys.UserSettingsRuntimeKeys.UserGlucoseUnit.toString(),
                        0,
                        value = glucoseUnit.serializedValue.toString(),
                        ConfigSource.RUNTIME
                    )
                }

                // Runs after the glucose unit row is saved. GlucoseSettingsProvider is handed the
                // unit directly, not reloaded from the row.
                GlucoseSettingsProvider.setGlucoseUnit(
                    glucoseUnit
                )
                // Called after setGlucoseUnit, so the engine reset happens once the new unit is in
                // place. It runs on every call whose payload says mmol or mg, even when the unit
                // did not change.
                Bootstrapper
                    .alarmManager
                    .resetEngine()
            }

        }

        // The HIPAA flag is stored as the literal true or false, as in the rebuild path.
        if (userSettings.enableHIPAA != null) {
            existingConfig =
                AppConfigManager.findByName(EnableHIPAA.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue =
                    if (userSettings.enableHIPAA == true) "true" else "false"
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableHIPAA.toString(),
                    0,
                    if (userSettings.enableHIPAA == true) "true" else "false",
                    ConfigSource.RUNTIME
                )
            }
        }
        // Manual BG switch. A null field skips the lookup as well as the write.
        if (userSettings.enableManualBg != null) {
            existingConfig =
                AppConfigManager.findByName(EnableManualBg.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableManualBg.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableManualBg.toString(),
                    0,
                    userSettings.enableManualBg.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Manufacturer address, updated in place when a row exists.
        if (userSettings.manufacturerAddress != null) {
            existingConfig =
                AppConfigManager.findByName(ManufacturerAddress.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.manufacturerAddress.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    ManufacturerAddress.toString(),
                    0,
                    userSettings.manufacturerAddress.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The UDI display flag and the Android UDI value below are separate rows, each looked up
        // by its own key.
        if (userSettings.showUdi != null) {
            existingConfig =
                AppConfigManager.findByName(ShowUdi.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.showUdi.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    ShowUdi.toString(),
                    0,
                    userSettings.showUdi.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.androidUdi != null) {
            existingConfig =
                AppConfigManager.findByName(AndroidUdi.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.androidUdi.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AndroidUdi.toString(),
                    0,
                    userSettings.androidUdi.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // From here down to the staging keys, each block repeats one sequence for its own key:
        // look the row up, relabel it as RUNTIME with type 0, set the toString value and call
        // update, or upsert when no row was found.
        if (userSettings.enableSensorTransition != null) {
            existingConfig =
                AppConfigManager.findByName(EnableSensorTransition.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableSensorTransition.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableSensorTransition.toString(),
                    0,
                    userSettings.enableSensorTransition.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.enableNonActionableIcon != null) {
            existingConfig =
                AppConfigManager.findByName(EnableNonActionableIcon.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableNonActionableIcon.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableNonActionableIcon.toString(),
                    0,
                    userSettings.enableNonActionableIcon.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The SKU is stored as text, as in the rebuild path.
        if (userSettings.skuNumber != null) {
            existingConfig =
                AppConfigManager.findByName(SkuNumber.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.skuNumber.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    SkuNumber.toString(),
                    0,
                    userSettings.skuNumber.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.enableProductInsert != null) {
            existingConfig =
                AppConfigManager.findByName(EnableProductInsert.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableProductInsert.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableProductInsert.toString(),
                    0,
                    userSettings.enableProductInsert.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.enableSafetyInformation != null) {
            existingConfig =
                AppConfigManager.findByName(EnableSafetyInformation.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableSafetyInformation.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableSafetyInformation.toString(),
                    0,
                    userSettings.enableSafetyInformation.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The build-date and medical-device flags each get their own lookup.
        if (userSettings.showBuildDateOnAboutScreen != null) {
            existingConfig =
                AppConfigManager.findByName(ShowBuildDateOnAboutScreen.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.showBuildDateOnAboutScreen.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    ShowBuildDateOnAboutScreen.toString(),
                    0,
                    userSettings.showBuildDateOnAboutScreen.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.showMedicalDeviceOnAboutScreen != null) {
            existingConfig =
                AppConfigManager.findByName(ShowMedicalDeviceOnAboutScreen.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.showMedicalDeviceOnAboutScreen.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    ShowMedicalDeviceOnAboutScreen.toString(),
                    0,
                    userSettings.showMedicalDeviceOnAboutScreen.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Order-sensors URL row.
        if (userSettings.orderSensorsUrl != null) {
            existingConfig =
                AppConfigManager.findByName(OrderSensorsUrl.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.orderSensorsUrl.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    OrderSensorsUrl.toString(),
                    0,
                    userSettings.orderSensorsUrl.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // PuckGens is stored with toString, so a structured value lands as its toString text, not
        // JSON.
        if (userSettings.puckGens != null) {
            existingConfig =
                AppConfigManager.findByName(PuckGens.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.puckGens.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    PuckGens.toString(),
                    0,
                    userSettings.puckGens.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The global alarm switch changes only this config row; this path never adds or changes an
        // AlarmConfigManager row.
        if (userSettings.enableAlarms != null) {
            existingConfig =
                AppConfigManager.findByName(EnableAlarms.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableAlarms.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableAlarms.toString(),
                    0,
                    userSettings.enableAlarms.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.marketLevel != null) {
            existingConfig =
                AppConfigManager.findByName(MarketLevel.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.marketLevel.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    MarketLevel.toString(),
                    0,
                    userSettings.marketLevel.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The unlimited and limited late-join flags are updated independently.
        if (userSettings.enableUnlimitedLateJoin != null) {
            existingConfig =
                AppConfigManager.findByName(EnableUnlimitedLateJoin.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableUnlimitedLateJoin.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableUnlimitedLateJoin.toString(),
                    0,
                    userSettings.enableUnlimitedLateJoin.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.enableLimitedLateJoin != null) {
            existingConfig =
                AppConfigManager.findByName(EnableLimitedLateJoin.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableLimitedLateJoin.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableLimitedLateJoin.toString(),
                    0,
                    userSettings.enableLimitedLateJoin.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.enableEstimatedA1cReport != null) {
            existingConfig =
                AppConfigManager.findByName(EnableEstimatedA1cReport.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableEstimatedA1cReport.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableEstimatedA1cReport.toString(),
                    0,
                    userSettings.enableEstimatedA1cReport.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Minimum actionable id, stored as text.
        if (userSettings.minimumActionableId != null) {
            existingConfig =
                AppConfigManager.findByName(MinimumActionableId.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.minimumActionableId.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    MinimumActionableId.toString(),
                    0,
                    userSettings.minimumActionableId.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.showCeMark != null) {
            existingConfig =
                AppConfigManager.findByName(ShowCeMark.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.showCeMark.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    ShowCeMark.toString(),
                    0,
                    userSettings.showCeMark.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.showPartOfFamilyMessage != null) {
            existingConfig =
                AppConfigManager.findByName(ShowPartOfFamilyMessage.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.showPartOfFamilyMessage.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    ShowPartOfFamilyMessage.toString(),
                    0,
                    userSettings.showPartOfFamilyMessage.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Text-to-speech and the two guide flags that follow.
        if (userSettings.enableTextToSpeech != null) {
            existingConfig =
                AppConfigManager.findByName(EnableTextToSpeech.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableTextToSpeech.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableTextToSpeech.toString(),
                    0,
                    userSettings.enableTextToSpeech.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.enableQuickStartGuide != null) {
            existingConfig =
                AppConfigManager.findByName(EnableQuickStartGuide.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableQuickStartGuide.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableQuickStartGuide.toString(),
                    0,
                    userSettings.enableQuickStartGuide.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.enableQuickReferenceGuide != null) {
            existingConfig =
                AppConfigManager.findByName(EnableQuickReferenceGuide.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.enableQuickReferenceGuide.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    EnableQuickReferenceGuide.toString(),
                    0,
                    userSettings.enableQuickReferenceGuide.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The attenuation minimum id and the three attenuation switches are separate lookups and
        // updates.
        if (userSettings.attenuationMinimumIdToEnable != null) {
            existingConfig =
                AppConfigManager.findByName(AttenuationMinimumIdToEnable.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.attenuationMinimumIdToEnable.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AttenuationMinimumIdToEnable.toString(),
                    0,
                    userSettings.attenuationMinimumIdToEnable.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.attenuationEnableEsaDetection != null) {
            existingConfig =
                AppConfigManager.findByName(AttenuationEnableEsaDetection.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.attenuationEnableEsaDetection.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AttenuationEnableEsaDetection.toString(),
                    0,
                    userSettings.attenuationEnableEsaDetection.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.attenuationEnableEsaCorrection != null) {
            existingConfig =
                AppConfigManager.findByName(AttenuationEnableEsaCorrection.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.attenuationEnableEsaCorrection.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AttenuationEnableEsaCorrection.toString(),
                    0,
                    userSettings.attenuationEnableEsaCorrection.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.attenuationEnableLsaCorrection != null) {
            existingConfig =
                AppConfigManager.findByName(AttenuationEnableLsaCorrection.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.attenuationEnableLsaCorrection.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AttenuationEnableLsaCorrection.toString(),
                    0,
                    userSettings.attenuationEnableLsaCorrection.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Masked mode row.
        if (userSettings.maskedMode != null) {
            existingConfig =
                AppConfigManager.findByName(MaskedMode.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.maskedMode.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    MaskedMode.toString(),
                    0,
                    userSettings.maskedMode.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Alarm defaults updated here change only the stored text rows. Unlike the rebuild path,
        // no AlarmConfigManager row is added or changed to match.
        if (userSettings.fixedLowAlarmDefaultEnabled != null) {
            existingConfig =
                AppConfigManager.findByName(FixedLowAlarmDefaultEnabled.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.fixedLowAlarmDefaultEnabled.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    FixedLowAlarmDefaultEnabled.toString(),
                    0,
                    userSettings.fixedLowAlarmDefaultEnabled.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The fixed low threshold is stored as toString text and never parsed on this path.
        if (userSettings.fixedLowAlarmDefaultThreshold != null) {
            existingConfig =
                AppConfigManager.findByName(FixedLowAlarmDefaultThreshold.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.fixedLowAlarmDefaultThreshold.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    FixedLowAlarmDefaultThreshold.toString(),
                    0,
                    userSettings.fixedLowAlarmDefaultThreshold.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.highAlarmDefaultEnabled != null) {
            existingConfig =
                AppConfigManager.findByName(HighAlarmDefaultEnabled.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.highAlarmDefaultEnabled.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    HighAlarmDefaultEnabled.toString(),
                    0,
                    userSettings.highAlarmDefaultEnabled.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The high threshold is updated even when the high enabled flag is null.
        if (userSettings.highAlarmDefaultThreshold != null) {
            existingConfig =
                AppConfigManager.findByName(HighAlarmDefaultThreshold.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.highAlarmDefaultThreshold.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    HighAlarmDefaultThreshold.toString(),
                    0,
                    userSettings.highAlarmDefaultThreshold.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.lowAlarmDefaultEnabled != null) {
            existingConfig =
                AppConfigManager.findByName(LowAlarmDefaultEnabled.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.lowAlarmDefaultEnabled.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    LowAlarmDefaultEnabled.toString(),
                    0,
                    userSettings.lowAlarmDefaultEnabled.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The low threshold is updated under its own key.
        if (userSettings.lowAlarmDefaultThreshold != null) {
            existingConfig =
                AppConfigManager.findByName(LowAlarmDefaultThreshold.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.lowAlarmDefaultThreshold.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    LowAlarmDefaultThreshold.toString(),
                    0,
                    userSettings.lowAlarmDefaultThreshold.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Auto-dismiss setting.
        if (userSettings.autoDismissAlarm != null) {
            existingConfig =
                AppConfigManager.findByName(AutoDismissAlarm.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.autoDismissAlarm.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AutoDismissAlarm.toString(),
                    0,
                    userSettings.autoDismissAlarm.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The signal loss enabled flag is kept only as text here.
        if (userSettings.signalLossAlarmDefaultEnabled != null) {
            existingConfig =
                AppConfigManager.findByName(SignalLossAlarmDefaultEnabled.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.signalLossAlarmDefaultEnabled.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    SignalLossAlarmDefaultEnabled.toString(),
                    0,
                    userSettings.signalLossAlarmDefaultEnabled.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.compatibleSensorUrl != null) {
            existingConfig =
                AppConfigManager.findByName(CompatibleSensorUrl.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.compatibleSensorUrl.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    CompatibleSensorUrl.toString(),
                    0,
                    userSettings.compatibleSensorUrl.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.legacyUDO != null) {
            existingConfig =
                AppConfigManager.findByName(LegacyUDO.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.legacyUDO.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    LegacyUDO.toString(),
                    0,
                    userSettings.legacyUDO.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // settingsUOM has no glucose unit mapping and does not trigger the engine reset; only
        // UnitOfMeasure does.
        if (userSettings.settingsUOM != null) {
            existingConfig =
                AppConfigManager.findByName(SettingsUOM.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.settingsUOM.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    SettingsUOM.toString(),
                    0,
                    userSettings.settingsUOM.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.carbohydrateUnits != null) {
            existingConfig =
                AppConfigManager.findByName(CarbohydrateUnits.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.carbohydrateUnits.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    CarbohydrateUnits.toString(),
                    0,
                    userSettings.carbohydrateUnits.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The low and high report bounds are updated separately, so a payload with only one of
        // them changes only that row.
        if (userSettings.reportRangeLow != null) {
            existingConfig =
                AppConfigManager.findByName(ReportRangeLow.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.reportRangeLow.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    ReportRangeLow.toString(),
                    0,
                    userSettings.reportRangeLow.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.reportRangeHigh != null) {
            existingConfig =
                AppConfigManager.findByName(ReportRangeHigh.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.reportRangeHigh.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    ReportRangeHigh.toString(),
                    0,
                    userSettings.reportRangeHigh.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.dataRetention != null) {
            existingConfig =
                AppConfigManager.findByName(DataRetention.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.dataRetention.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    DataRetention.toString(),
                    0,
                    userSettings.dataRetention.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Country row, distinct from CountryCode.
        if (userSettings.country != null) {
            existingConfig =
                AppConfigManager.findByName(Country.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.country.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    Country.toString(),
                    0,
                    userSettings.country.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The two vitamin C warning rows.
        if (userSettings.vitaminCWarningFirstStart != null) {
            existingConfig =
                AppConfigManager.findByName(VitaminCWarningFirstStart.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.vitaminCWarningFirstStart.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    VitaminCWarningFirstStart.toString(),
                    0,
                    userSettings.vitaminCWarningFirstStart.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.vitaminCWarningActivation != null) {
            existingConfig =
                AppConfigManager.findByName(VitaminCWarningActivation.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.vitaminCWarningActivation.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    VitaminCWarningActivation.toString(),
                    0,
                    userSettings.vitaminCWarningActivation.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // RWE-optional and sign-in-optional flags.
        if (userSettings.rweOptional != null) {
            existingConfig =
                AppConfigManager.findByName(RWEOptional.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.rweOptional.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    RWEOptional.toString(),
                    0,
                    userSettings.rweOptional.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.signInOptional != null) {
            existingConfig =
                AppConfigManager.findByName(SignInOptional.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.signInOptional.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    SignInOptional.toString(),
                    0,
                    userSettings.signInOptional.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.symptomsDoNotMatch != null) {
            existingConfig =
                AppConfigManager.findByName(SymptomsDoNotMatch.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.symptomsDoNotMatch.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    SymptomsDoNotMatch.toString(),
                    0,
                    userSettings.symptomsDoNotMatch.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // User account mode.
        if (userSettings.userAccountMode != null) {
            existingConfig =
                AppConfigManager.findByName(UserAccountMode.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.userAccountMode.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    UserAccountMode.toString(),
                    0,
                    userSettings.userAccountMode.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The termination alarm setting is text only on this path.
        if (userSettings.terminationAlarm != null) {
            existingConfig =
                AppConfigManager.findByName(TerminationAlarm.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.terminationAlarm.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    TerminationAlarm.toString(),
                    0,
                    userSettings.terminationAlarm.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The compatibility check flag and guide URL are separate keys.
        if (userSettings.compatibilityCheck != null) {
            existingConfig =
                AppConfigManager.findByName(CompatibilityCheck.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.compatibilityCheck.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    CompatibilityCheck.toString(),
                    0,
                    userSettings.compatibilityCheck.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.compatibilityGuideURL != null) {
            existingConfig =
                AppConfigManager.findByName(CompatibilityGuideURL.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.compatibilityGuideURL.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    CompatibilityGuideURL.toString(),
                    0,
                    userSettings.compatibilityGuideURL.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // VitCPuckGen is stored with toString, like PuckGens.
        if (userSettings.vitCPuckGen != null) {
            existingConfig =
                AppConfigManager.findByName(VitCPuckGen.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.vitCPuckGen.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    VitCPuckGen.toString(),
                    0,
                    userSettings.vitCPuckGen.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.altGlucoseScreens != null) {
            existingConfig =
                AppConfigManager.findByName(AltGlucoseScreens.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.altGlucoseScreens.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AltGlucoseScreens.toString(),
                    0,
                    userSettings.altGlucoseScreens.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // User thresholds are stored with toString, so a structured value is saved as its toString
        // form.
        if (userSettings.userThresholds != null) {
            existingConfig =
                AppConfigManager.findByName(UserThresholds.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.userThresholds.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    UserThresholds.toString(),
                    0,
                    userSettings.userThresholds.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // On this path the analytics and crash tracking switches come before the account info
        // keys. Each row is independent, so the order does not affect what is stored.
        if (userSettings.appAnalytics != null) {
            existingConfig =
                AppConfigManager.findByName(AppAnalytics.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.appAnalytics.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppAnalytics.toString(),
                    0,
                    userSettings.appAnalytics.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.appCrashTracking != null) {
            existingConfig =
                AppConfigManager.findByName(AppCrashTracking.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.appCrashTracking.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppCrashTracking.toString(),
                    0,
                    userSettings.appCrashTracking.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.extraAccountInfo != null) {
            existingConfig =
                AppConfigManager.findByName(ExtraAccountInfo.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.extraAccountInfo.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    ExtraAccountInfo.toString(),
                    0,
                    userSettings.extraAccountInfo.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.zipCodeCountry != null) {
            existingConfig =
                AppConfigManager.findByName(ZipCodeCountry.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.zipCodeCountry.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    ZipCodeCountry.toString(),
                    0,
                    userSettings.zipCodeCountry.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // The messaging switch, API key and SDK endpoint are each updated only when present.
        if (userSettings.appMessaging != null) {
            existingConfig =
                AppConfigManager.findByName(AppMessaging.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.appMessaging.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppMessaging.toString(),
                    0,
                    userSettings.appMessaging.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.appMessagingAPIKey != null) {
            existingConfig =
                AppConfigManager.findByName(AppMessagingAPIKey.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.appMessagingAPIKey.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppMessagingAPIKey.toString(),
                    0,
                    userSettings.appMessagingAPIKey.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.appMessagingSDKEndpoint != null) {
            existingConfig =
                AppConfigManager.findByName(AppMessagingSDKEndpoint.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.appMessagingSDKEndpoint.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppMessagingSDKEndpoint.toString(),
                    0,
                    userSettings.appMessagingSDKEndpoint.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.selectSensorSupport != null) {
            existingConfig =
                AppConfigManager.findByName(SelectSensorSupport.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.selectSensorSupport.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    SelectSensorSupport.toString(),
                    0,
                    userSettings.selectSensorSupport.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Analytics API key and crash tracking identifiers, each with its own lookup.
        if (userSettings.appAnalyticsAPIKey != null) {
            existingConfig =
                AppConfigManager.findByName(AppAnalyticsAPIKey.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.appAnalyticsAPIKey.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppAnalyticsAPIKey.toString(),
                    0,
                    userSettings.appAnalyticsAPIKey.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.appCrashTrackingDSN != null) {
            existingConfig =
                AppConfigManager.findByName(AppCrashTrackingDSN.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.appCrashTrackingDSN.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppCrashTrackingDSN.toString(),
                    0,
                    userSettings.appCrashTrackingDSN.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.appCrashTrackingOrganization != null) {
            existingConfig =
                AppConfigManager.findByName(AppCrashTrackingOrganization.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.appCrashTrackingOrganization.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppCrashTrackingOrganization.toString(),
                    0,
                    userSettings.appCrashTrackingOrganization.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.appCrashTrackingProject != null) {
            existingConfig =
                AppConfigManager.findByName(AppCrashTrackingProject.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.appCrashTrackingProject.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    AppCrashTrackingProject.toString(),
                    0,
                    userSettings.appCrashTrackingProject.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        // Staging messaging keys, the last rows this path updates.
        if (userSettings.stagingAppMessagingAPIKey != null) {
            existingConfig =
                AppConfigManager.findByName(StagingAppMessagingAPIKey.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.stagingAppMessagingAPIKey.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    StagingAppMessagingAPIKey.toString(),
                    0,
                    userSettings.stagingAppMessagingAPIKey.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }
        if (userSettings.stagingAppMessagingSDKEndpoint != null) {
            existingConfig =
                AppConfigManager.findByName(StagingAppMessagingSDKEndpoint.toString())
            if (existingConfig != null) {
                existingConfig.configType = 0
                existingConfig.source = ConfigSource.RUNTIME.value
                existingConfig.configValue = userSettings.stagingAppMessagingSDKEndpoint.toString()
                AppConfigManager.update(existingConfig)
            } else {
                AppConfigManager.upsert(
                    StagingAppMessagingSDKEndpoint.toString(),
                    0,
                    userSettings.stagingAppMessagingSDKEndpoint.toString(),
                    ConfigSource.RUNTIME
                )
            }
        }

        // True once the fetched settings were non-null; a failing write or a failing engine reset
        // surfaces as an exception instead.
        return true
    }

    /**
     * Public entry point for the asset list; any false result from the routine becomes an
     * IllegalStateException.
     */
    override fun loadAssetConfigFromServer() {
        if (!this.setAssetListConfigFromServer()) {
            throw IllegalStateException("Failed to load asset configuration")
        }
    }

    /**
     * Always asks the system config fetch with addToDB set to true. A null fetch result becomes an
     * IllegalStateException.
     */
    override fun loadConfigFromServer() {
        if (!this.setSystemConfigFromServer(true)) {
            throw IllegalStateException("Failed to load dynamic/server configurations")
        }
    }

    /**
     * Rebuild entry point. It seeds alarm rows, stores every present user setting and writes empty
     * values for the profile keys, throwing when the fetch gives null.
     */
    override fun rebuildConfig() {
        if (!this.setUserSettingsStatic()) {
            throw IllegalStateException("Failed to load static configurations")
        }
    }

    /**
     * Update entry point. It applies user settings in place and may reset the alarm engine,
     * throwing when the fetch gives null.
     */
    override fun setUpdatedUserSettingsStatic() {
        if (!this.updateUserSettingsStatic()) {
            throw IllegalStateException("Failed to update static configurations")
        }
    }
}
