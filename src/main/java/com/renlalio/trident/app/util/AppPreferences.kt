package com.renlalio.trident.app.util

import android.content.Context
import android.provider.Settings
import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.units2.GlucoseUnit
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import tutorials.AlarmsTutorialPrefs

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

    private const val PREFKEY_CURRENT_EMAIL = "PREFKEY_CURRENT_EMAIL"
    private const val PREFKEY_UPLOAD_PAUSED = "PREFKEY_UPLOAD_PAUSED"
    private const val PREFKEY_FEATURE_UNAVAILABLE = "PREFKEY_FEATURE_UNAVAILABLE"
    private const val PREFKEY_INSTALL_ID = "PREFKEY_INSTALL_ID"
    private const val PREFKEY_DEBUG_DRAWER_ENABLED = "PREFKEY_DEBUG_DRAWER_ENABLED"

    /**
     * A random id made the first time it is asked for and kept in the default preferences, so it
     * stays the same until the app's data is cleared.
     */
    @JvmStatic
    fun getInstallId(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.getString(PREFKEY_INSTALL_ID, null)?.let { return it }
        val id = java.util.UUID.randomUUID().toString()
        prefs.edit().putString(PREFKEY_INSTALL_ID, id).apply()
        return id
    }

    /** True when the on/off setting stored under [key] is switched on (off when never set). */
    @JvmStatic
    fun isEnabled(key: String): Boolean = AppPreferencesBuilder().build().getBoolean(key, false)

    /** Whether the configuration turns on the help menu's safety information entry (off when unset). */
    @JvmStatic
    fun isSafetyInformationEnabled(): Boolean =
        AppConfig.getConfigBoolean(AppConfigConstKeys.UserSettingsKeys.EnableSafetyInformation.toString()) ?: false

    /** Whether the configuration turns on the quick start guide (off when unset). */
    @JvmStatic
    fun isQuickStartEnabled(): Boolean =
        AppConfig.getConfigBoolean(AppConfigConstKeys.UserSettingsKeys.EnableQuickStartGuide.toString()) ?: false

    /** Whether the configuration turns on the quick reference guide (off when unset). */
    @JvmStatic
    fun isQuickReferenceEnabled(): Boolean =
        AppConfig.getConfigBoolean(AppConfigConstKeys.UserSettingsKeys.EnableQuickReferenceGuide.toString()) ?: false

    /** Whether the configuration turns on the product insert (off when unset). */
    @JvmStatic
    fun isProductInsertEnabled(): Boolean =
        AppConfig.getConfigBoolean(AppConfigConstKeys.UserSettingsKeys.EnableProductInsert.toString()) ?: false

    /** Whether sensors of this localization show their serial number with a leading "4"; a setting per localization, off when never set. */
    @JvmStatic
    fun requiresSerialPrefix(localization: Int): Boolean = isEnabled("PREFKEY_SERIAL_PREFIX_$localization")

    /** The key of the setting that turns the debug drawer (and its extra reporting) on. */
    @JvmStatic
    fun debugDrawerFlag(): String = PREFKEY_DEBUG_DRAWER_ENABLED

    /** The signed-in user's email address, or null when nobody is signed in. */
    @JvmStatic
    fun getCurrentEmail(): String? = AppPreferencesBuilder().build().getString(PREFKEY_CURRENT_EMAIL, null)

    /** The label of a glucose unit (mg/dL when none is set), for values shown with their unit. */
    fun getUnitLabel(context: Context?, unit: GlucoseUnit?): String =
        (unit ?: GlucoseUnit.MG_PER_DECILITER).getUnitLabel(context ?: TridentMainApplication.getInstance())

    /** Marks the alarms tutorial, which ends with the Do Not Disturb prompt, as gone through. */
    fun setDndPromptCompleted(completed: Boolean) = AlarmsTutorialPrefs.setCompleted(completed)

    /** True while uploads of readings to the account are held back. */
    fun isUploadPaused(): Boolean = AppPreferencesBuilder().build().getBoolean(PREFKEY_UPLOAD_PAUSED, false)

    /** True while the account features (connected apps) are switched off for this app. */
    fun isFeatureUnavailable(): Boolean = AppPreferencesBuilder().build().getBoolean(PREFKEY_FEATURE_UNAVAILABLE, false)

    /** The threshold setting kept aside to be applied again after the account data is wiped, or null. */
    fun getSavedThreshold(): String? = AppPreferencesBuilder().build().getString("PREFKEY_SAVED_THRESHOLD", null)

    /** True when the profile screen is to skip its date-of-birth check against the parent fields (a stored switch, off unless set). */
    fun isDobValidationSkipped(): Boolean = isEnabled("PREFKEY_SKIP_DOB_VALIDATION")

    /** Where crash reports go, as the app configuration holds it. */
    @JvmStatic
    fun getSentryDsn(): String? =
        AppConfig.getConfigString(AppConfigConstKeys.UserSettingsKeys.AppCrashTrackingDSN.toString())

    /** The app's version name, as the package declares it (e.g. "1.0"). */
    @JvmStatic
    fun appVersion(): String {
        val app = TridentMainApplication.getInstance()
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }

    /** The user's country code; empty when none is configured yet. */
    @JvmStatic
    fun appCountry(): String = getCountryCode() ?: ""

    /**
     * The asset-list folder on the labeling server for this app: its major and minor version
     * (e.g. "3.6" for version "3.6.3"), since patch releases share one asset list.
     */
    @JvmStatic
    fun appVersionAssetlist(): String = appVersion().split('.').take(2).joinToString(".")

    /** Bytes free for the app's own files. */
    @JvmStatic
    fun getFreeSpace(context: Context): Long = context.filesDir.usableSpace

    /** Whether this build shows in-app messages (the app setting the stored BRAZE_FLAG defaults to). */
    @JvmStatic
    fun isBrazeAppMessagingEnabled(context: Context): Boolean =
        TridentMainApplication.getAppContext().resources.getBoolean(com.freestylelibre3.app.es.R.bool.brazeAppMessagingEnabled)

    /** Whether in-app messaging is on, as the app configuration holds it (else this build's setting). */
    @JvmStatic
    fun isAppMessagingEnabled(context: Context): Boolean =
        AppConfig.getConfigBoolean(AppConfigConstKeys.UserSettingsKeys.AppMessaging.toString())
            ?: isBrazeAppMessagingEnabled(context)

    /** The in-app messaging service's API key, as the app configuration holds it. */
    @JvmStatic
    fun getAppMessagingApiKey(context: Context): String? =
        AppConfig.getConfigString(AppConfigConstKeys.UserSettingsKeys.AppMessagingAPIKey.toString())

    /** The in-app messaging service's SDK endpoint, as the app configuration holds it. */
    @JvmStatic
    fun getAppMessagingSdkEndpoint(context: Context): String? =
        AppConfig.getConfigString(AppConfigConstKeys.UserSettingsKeys.AppMessagingSDKEndpoint.toString())

    /** True when the phone takes its date and time from the network (the system default). */
    fun isAutomaticTimeEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 1) == 1

    /** The first html file under [directory] (searched depth first), or null when there is none. */
    @JvmStatic
    fun findHtmlPath(directory: File?): String? {
        if (directory == null || !directory.isDirectory) return null
        return directory.walkTopDown()
            .firstOrNull { it.isFile && it.extension.equals("html", ignoreCase = true) }
            ?.path
    }

    /** Creates [directory] and its parents when missing. */
    @JvmStatic
    @Throws(IOException::class)
    fun ensureDirectory(directory: File) {
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Unable to create directory $directory")
        }
    }

    /** Copies the file at [sourcePath] into [targetDirectoryPath] as [fileName], replacing it. */
    @JvmStatic
    @Throws(IOException::class)
    fun copyFileInto(sourcePath: String, fileName: String, targetDirectoryPath: String): File {
        val target = File(targetDirectoryPath, fileName)
        ensureDirectory(File(targetDirectoryPath))
        Files.copy(File(sourcePath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    /**
     * Writes a downloaded body to [fileName] in the app's cache directory, or to a new temporary
     * file there when [fileName] is null. A failed reply or an empty body throws IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun saveResponseToFile(response: Response<ResponseBody>?, fileName: String?, context: Context): File {
        if (response == null || !response.isSuccessful) {
            throw IOException("Download failed: HTTP ${response?.code()}")
        }
        val body = response.body() ?: throw IOException("Download failed: empty body")
        val file = if (fileName != null) File(context.cacheDir, fileName)
        else File.createTempFile("download", ".zip", context.cacheDir)
        body.use { responseBody ->
            responseBody.byteStream().use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
        }
        return file
    }

    /** The text size the user chose (scale factor), kept apart from the settings that are purged; null when never set. */
    @JvmStatic
    fun getTextScale(): String? = AppPreferencesBuilder().build().getString("PREFKEY_TEXT_SCALE", null)

    /** The phone's language and country as a culture code, e.g. "en-US". */
    @JvmStatic
    fun getPhoneCultureCode(context: Context): String =
        context.resources.configuration.locales[0].toLanguageTag()

    /** This installation's id, which the account server knows the phone by. */
    @JvmStatic
    fun getDeviceId(): String = getInstallId(TridentMainApplication.getInstance())

    /** The app's package name, sent to the account server to tell which app signs in. */
    @JvmStatic
    fun getApplicationId(): String = TridentMainApplication.getInstance().packageName

    /** The error's own message, or null when it has none. */
    @JvmStatic
    fun getErrorMessage(throwable: Throwable?): String? = throwable?.message

    /** The country the phone itself is set to. */
    @JvmStatic
    fun getDeviceCountry(): String = Locale.getDefault().country

    /** The label of the glucose unit (mg/dL when none is set). */
    @JvmStatic
    fun getUnitsLabel(context: Context, glucoseUnit: GlucoseUnit?): String =
        (glucoseUnit ?: GlucoseUnit.MG_PER_DECILITER).getUnitLabel(context)

    private const val PREFKEY_STATUS_TWENTY = "STATUS_TWENTY_PREF"

    /** Records when the upload server first reported status 20. */
    @JvmStatic
    fun markServerStatusTwenty() {
        val preferences = AppPreferencesBuilder().build()
        if (preferences.getLong(PREFKEY_STATUS_TWENTY, 0L) == 0L) {
            preferences.edit().putLong(PREFKEY_STATUS_TWENTY, System.currentTimeMillis()).apply()
        }
    }

    @JvmStatic
    fun clearServerStatusTwenty() {
        AppPreferencesBuilder().build().edit().remove(PREFKEY_STATUS_TWENTY).apply()
    }
}
