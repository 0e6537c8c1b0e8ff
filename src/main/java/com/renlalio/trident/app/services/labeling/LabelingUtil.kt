/*
 * Stores and reads version strings for accepted agreements and cached labeling documents as
 * runtime user settings in the app config table. Every public getter and setter passes one
 * UserSettingsRuntimeKeys entry to the private getValue or setValue, so each version lives in its
 * own config row named after that key. Reads go straight to AppConfigManager. Writes update the
 * existing row, or ask AppConfig to create it when there is none. The object keeps no versions in
 * memory.
 */
package com.renlalio.trident.app.services.labeling

import app.glucose2.ConfigSource
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.managers.AppConfigManager

object LabelingUtil {
    /**
     * Looks the row up by the key's name and yields null when no row has that name, so a getter
     * that returns null means nothing has been stored under that key yet.
     */
    private fun getValue(keys: AppConfigConstKeys.UserSettingsRuntimeKeys): String? {
        val value = AppConfigManager.findByName(keys.name)
        return value?.configValue
    }

    /**
     * When the row exists, the value is overwritten in place and configType is reset to 0 and
     * source to RUNTIME, so a row that came from another source is marked as runtime once it is
     * set here.
     */
    private fun setValue(keys: AppConfigConstKeys.UserSettingsRuntimeKeys, value: String) {
        val entity = AppConfigManager.findByName(keys.toString())

        if (entity != null) {
            entity.configType = 0
            entity.source = ConfigSource.RUNTIME.value()
            entity.configValue = value
            AppConfigManager.update(entity)

        } else {
            // With no row yet, AppConfig.loadConfigRuntime creates the row under the key's name.
            appConfig.loadConfigRuntime(keys.name, value)
        }
    }

    fun getAgreementHipaaVersion(): String? {
        return getValue(AppConfigConstKeys.UserSettingsRuntimeKeys.acceptedHIPAAVersion)
    }

    fun getAgreementPhoneWarningsVersion(): String? {
        return getValue(AppConfigConstKeys.UserSettingsRuntimeKeys.acceptedPhoneWarningsVersion)
    }

    fun getAgreementPnVersion(): String? {
        return getValue(AppConfigConstKeys.UserSettingsRuntimeKeys.acceptedPrivacyNoticeVersion)
    }

    fun getAgreementTouVersion(): String? {
        return getValue(AppConfigConstKeys.UserSettingsRuntimeKeys.acceptedTermsOfUseVersion)
    }

    fun getManualVersion(): String? {
        return getValue(AppConfigConstKeys.UserSettingsRuntimeKeys.cachedManualVersion)
    }

    fun getProductInsertVersion(): String? {
        return getValue(AppConfigConstKeys.UserSettingsRuntimeKeys.cachedProductInsertVersion)
    }

    fun getQuickReferenceGuideVersion(): String? {
        return getValue(AppConfigConstKeys.UserSettingsRuntimeKeys.cachedQuickReferenceGuideVersion)
    }

    fun getQuickStartGuideVersion(): String? {
        return getValue(AppConfigConstKeys.UserSettingsRuntimeKeys.cachedQuickStartGuideVersion)
    }

    fun getSafetyInformationVersion(): String? {
        return getValue(AppConfigConstKeys.UserSettingsRuntimeKeys.cachedSafetyInformationVersion)
    }

    /**
     * Each setter overwrites the stored string without comparing it to the old one, so setting an
     * older version replaces a newer one.
     */
    fun setAgreementHipaaVersion(version: String)  {
        setValue(AppConfigConstKeys.UserSettingsRuntimeKeys.acceptedHIPAAVersion, version)
    }

    fun setAgreementPhoneWarningsVersion(version: String) {
        setValue(AppConfigConstKeys.UserSettingsRuntimeKeys.acceptedPhoneWarningsVersion, version)
    }

    fun setAgreementPnVersion(version: String) {
        setValue(AppConfigConstKeys.UserSettingsRuntimeKeys.acceptedPrivacyNoticeVersion, version)
    }

    fun setAgreementTouVersion(version: String) {
        setValue(AppConfigConstKeys.UserSettingsRuntimeKeys.acceptedTermsOfUseVersion, version)
    }

    fun setManualVersion(version: String) {
        setValue(AppConfigConstKeys.UserSettingsRuntimeKeys.cachedManualVersion, version)
    }

    fun setProductInsertVersion(version: String) {
        setValue(AppConfigConstKeys.UserSettingsRuntimeKeys.cachedProductInsertVersion, version)
    }

    fun setQuickReferenceGuideVersion(version: String) {
        setValue(AppConfigConstKeys.UserSettingsRuntimeKeys.cachedQuickReferenceGuideVersion, version)
    }

    fun setQuickStartGuideVersion(version: String) {
        setValue(AppConfigConstKeys.UserSettingsRuntimeKeys.cachedQuickStartGuideVersion, version)
    }

    fun setSafetyInformationVersion(version: String) {
        setValue(AppConfigConstKeys.UserSettingsRuntimeKeys.cachedSafetyInformationVersion, version)
    }

    /**
     * Returns an empty string for null and returns any other path unchanged.
     */
    fun getAssetListPath(path: String?): String {
        return (if (path == null) "" else path)!!
    }

    /**
     * Resolved on first use, which happens in the create branch of setValue.
     */
    private val appConfig: AppConfig by lazy { AppConfig }

}
