/*
 * Checks and requests Android runtime permissions and related system states through the
 * application context, and checks that the stored glucose unit matches the configured unit of
 * measure. Bluetooth permission requests go through TridentMainActivity's result launcher. A
 * persisted preference records that the OS dialog was already requested, and later calls then open
 * the app's settings screen instead. Most checks are computed again on every property read, so
 * nothing is cached except that preference flag. Version gates compare against API 30 (R), 31 (S)
 * and 33 (TIRAMISU).
 */
package com.renlalio.trident.app.util

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.frameworks.storage.preference.PreferenceService
import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.startup.Bootstrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.units2.GlucoseUnit

/**
 * Class to handle permissions and appropriate dialogs to show when needed.
 */
object PermissionUtils {

    private const val REQUEST_CODE = 13
    /**
     * Preference key for the persisted flag. requestBlePermissions sets it, and
     * requestBluetoothConnectOrSettings reads it through hasShownNearbyDialog.
     */
    private const val PREFKEY_HAS_SHOWN_NEARBY_OS_DIALOG = "PREFKEY_HAS_SHOWN_NEARBY_OS_DIALOG"

    var isNotificationPermissionPopupShown: Boolean = false
    var isNearByDevicesPermissionPopupShown: Boolean = false
    /**
     * Parses the "UserGlucoseUnit" config string as a serialized GlucoseUnit and checks it against
     * the "UnitOfMeasure" record. "mmol" needs mmol/L, "mg" needs mg/dL, and "both" accepts
     * either. Any other value, a missing value or a mismatch returns false. A non-numeric unit
     * string makes toInt() throw NumberFormatException instead of returning false.
     */
    val isGlucoseUnitConfigValid: Boolean
        get() {
            val configUserGlucoseUnit = AppConfig.retrieveConfigurationForKey("UserGlucoseUnit") as? String
            if (configUserGlucoseUnit == null) {
                val unknownText: () -> String = { "Application State Unknown: User Glucose Unit is null" }
            } else {
                val uom = AppConfigManager.findByName("UnitOfMeasure")
                if (uom != null) {
                    when {
                        uom.configValue == "mmol" -> {
                            if (GlucoseUnit.fromSerializedValue(configUserGlucoseUnit.toInt()) == GlucoseUnit.MMOL_PER_LITER) {
                                return true
                            } else {
                                Logger.error { "Application State Error: User Glucose Unit \"$configUserGlucoseUnit\" does not match UnitOfMeasure \"mmol\"" }
                            }
                        }
                        uom.configValue == "mg" -> {
                            if (GlucoseUnit.fromSerializedValue(configUserGlucoseUnit.toInt()) == GlucoseUnit.MG_PER_DECILITER) {
                                return true
                            } else {
                                Logger.error { "Application State Error: User Glucose Unit \"$configUserGlucoseUnit\" does not match UnitOfMeasure \"mg\"" }
                            }
                        }
                        uom.configValue == "both" -> {
                            if (GlucoseUnit.fromSerializedValue(configUserGlucoseUnit.toInt()) == GlucoseUnit.MG_PER_DECILITER
                                || GlucoseUnit.fromSerializedValue(configUserGlucoseUnit.toInt()) == GlucoseUnit.MMOL_PER_LITER
                            ) {
                                return true
                            } else {
                                Logger.error { "Application State Error: User Glucose Unit \"$configUserGlucoseUnit\" does not match UnitOfMeasure ${uom.configName}" }
                            }
                        }
                        else -> {
                            Logger.error { "Application State Error: Unit Of Measure is ${uom.configName}" }
                        }
                    }
                } else {
                    Logger.error { "Application State Error: Unit Of Measure is null" }
                }
            }

            return false
        }
    /**
     * The result depends only on the four Bluetooth checks. At API 30 or below, advertise, connect
     * and scan all become false, so this property is always false there, even when BLUETOOTH_ADMIN
     * is granted.
     */
    val hasBlePermissions: Boolean get() {
        val context: Context = TridentMainApplication.getInstance().applicationContext
        val bleAdmin: Boolean = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) ==
                PackageManager.PERMISSION_GRANTED
        val bleAdvertise: Boolean =
            isApiAboveThirty && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) ==
                    PackageManager.PERMISSION_GRANTED
        val bleConnect: Boolean = isApiAboveThirty && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        val bleScan: Boolean =
            isApiAboveThirty && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED
        val hasCoarse =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasFine =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasBackground: Boolean = Build.VERSION.SDK_INT > Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val foregroundPermissionText: () -> String =
            { "PermissionUtils checkPermissions locCoarse $hasCoarse locFine $hasFine locBackground $hasBackground" }
        if (bleAdmin && bleAdvertise && bleConnect && bleScan) {
            val permissionText5: () -> String = { "PermissionUtils checkPermissions ble permissions granted" }
            return true
        } else {
            val blePermissionText: () -> String =
                { "PermissionUtils checkPermissions ble permissions not granted bleAdmin $bleAdmin bleAdvertise $bleAdvertise bleConnect $bleConnect bleScan $bleScan" }
            return false
        }
    }
    /** The permissions the sensor link needs: the Bluetooth ones of hasBlePermissions. */
    fun hasRequiredPermissions(): Boolean = hasBlePermissions

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Callers can gate on
     * isApiThirtyThreeOrLater.
     */
    val notificationPermission: Boolean get() {
        val context: Context = TridentMainApplication.getInstance().applicationContext
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests the nearby BLE permissions from the OS, or opens the app settings when that is no longer possible.
     */
    @JvmStatic
    fun requestBluetoothConnectOrSettings(activity: Activity?, requestCode: Int = 0): Boolean {
        activity?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (hasBlePermissions) {
                    return false
                }
                // After one OS request, or once the system says a rationale should be shown, this
                // sends the user to the app details screen to grant the permission by hand, rather
                // than asking again.
                if (this.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) ||
                    hasShownNearbyDialog()
                ) {
                    // Redirect to the App Settings to find the right permission
                    val text6 = "Redirect to app settings, they have to find the right permission"
                    val packageName = this.packageName
                    Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data = Uri.fromParts("package", packageName, null)
                        // this@run makes the activity start the intent, not the Intent that is the
                        // apply receiver.
                        this@run.startActivity(this)
                    }
                } else {
                    // Request the permission from the OS
                    val permissionsText5 = "Requested OS permission"
                    requestBlePermissions(this)
                }
                return true
            }
        }

        val text3 = "No activity to display dialog"
        return false
    }

    @JvmStatic
    fun hasWriteExternalStoragePermission(context: Context): Boolean {
        return (ContextCompat.checkSelfPermission( context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
                == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * The activity must be a TridentMainActivity, or the cast inside the coroutine throws. The
     * request launches on the main dispatcher, so the result arrives through that activity's
     * launcher and not through a return value.
     */
    private fun requestBlePermissions(activity: Activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {

            val permissions: Array<String> = arrayOf(
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
            CoroutineScope(Dispatchers.Main).launch {
                (activity as TridentMainActivity).permissionsResultLauncher.launch(permissions)
            }
            // The flag is saved right away, before the user answers the dialog, so any later call
            // goes to settings even if this request was dismissed.
            setNearByDialogShown(true)
        }
    }

    /**
     * Looked up through Bootstrapper on every access, so the service directory must be initialised
     * before any preference method is called.
     */
    private const val PREFKEY_PERMISSION_REQUEST_PENDING = "PREFKEY_PERMISSION_REQUEST_PENDING"

    private val preferences: PreferenceService
        get() = Bootstrapper.getServiceDirectory().storageService.preferences

    fun hasShownNearbyDialog(): Boolean {
        // Reads the value as a boxed Boolean with a null default, so a flag that was never written
        // reads as false.
        return preferences.read(PREFKEY_HAS_SHOWN_NEARBY_OS_DIALOG, Boolean::class.javaObjectType, null) ?: false
    }

    fun setNearByDialogShown(shown: Boolean) {
        preferences[PREFKEY_HAS_SHOWN_NEARBY_OS_DIALOG] = shown
    }

    private const val PREFKEY_PHONE_SETTINGS_REQUESTED = "PREFKEY_PHONE_SETTINGS_REQUESTED"
    private const val PREFKEY_DO_NOT_DISTURB_REQUESTED = "PREFKEY_DO_NOT_DISTURB_REQUESTED"

    /** True while the phone settings screen has been asked for and the flow has not finished. */
    fun wasPhoneSettingsShown(): Boolean =
        preferences.read(PREFKEY_PHONE_SETTINGS_REQUESTED, Boolean::class.javaObjectType, null) ?: false

    fun setPhoneSettingsRequested(requested: Boolean) {
        preferences[PREFKEY_PHONE_SETTINGS_REQUESTED] = requested
    }

    fun setDoNotDisturbRequested(requested: Boolean) {
        preferences[PREFKEY_DO_NOT_DISTURB_REQUESTED] = requested
    }

    private const val PREFKEY_BLUETOOTH_REQUESTED = "PREFKEY_BLUETOOTH_REQUESTED"
    private const val PREFKEY_BLUETOOTH_SCAN_DENIED = "PREFKEY_BLUETOOTH_SCAN_DENIED"
    private const val PREFKEY_NOTIFICATION_REQUESTED = "PREFKEY_NOTIFICATION_REQUESTED"

    /** True once the nearby-devices permissions have been asked for. */
    fun wasBluetoothRequested(): Boolean =
        preferences.read(PREFKEY_BLUETOOTH_REQUESTED, Boolean::class.javaObjectType, null) ?: false

    fun setBluetoothGranted(granted: Boolean) {
        preferences[PREFKEY_BLUETOOTH_REQUESTED] = true
    }

    fun setBluetoothScanDenied(denied: Boolean) {
        preferences[PREFKEY_BLUETOOTH_SCAN_DENIED] = denied
    }

    fun setNotificationRequested(requested: Boolean) {
        preferences[PREFKEY_NOTIFICATION_REQUESTED] = requested
    }

    /**
     * A new intent for the system prompt that exempts this package from battery optimisation. It
     * is built from the application context's package name.
     */
    val createIgnoreBatteryOptimizationIntent: Intent
        get() {
            val context = TridentMainApplication.getInstance().applicationContext
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:" + context.packageName)

            return intent
        }
    /**
     * True from API 31 (S) upward.
     */
    val isApiAboveThirty: Boolean
        get() {
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.R
        }
    /**
     * Checks any one permission against the application context.
     */
    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(TridentMainApplication.getInstance().applicationContext, permission) ==
                PackageManager.PERMISSION_GRANTED
    }

    /** Opens this app's page in the phone's settings, where the user grants permissions by hand. */
    fun getAppSettingsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", TridentMainApplication.getInstance().packageName, null))

    fun isLocationPermissionGranted(): Boolean = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

    fun isCameraPermissionGranted(): Boolean = hasPermission(Manifest.permission.CAMERA)

    fun isMicrophonePermissionGranted(): Boolean = hasPermission(Manifest.permission.RECORD_AUDIO)

    /** True while a permission prompt the app asked for has not been answered yet. */
    fun isPermissionRequestPending(): Boolean =
        preferences.read(PREFKEY_PERMISSION_REQUEST_PENDING, Boolean::class.javaObjectType, null) ?: false

    val isIgnoringBatteryOptimizations: Boolean
        get() {
            val context = TridentMainApplication.getInstance().applicationContext
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

            // If the power service is missing or is not a PowerManager, this returns false.
            return pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        }

    /**
     * Below API 31 this always returns false. From 31 up it asks AlarmManager, and a missing alarm
     * service also gives false.
     */
    val canScheduleExactAlarms: Boolean
        get() {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                val am = TridentMainApplication.getInstance().applicationContext
                    .getSystemService(Context.ALARM_SERVICE) as? AlarmManager

                return am?.canScheduleExactAlarms() ?: false
            }
            return false
        }

    /** True when the installed app carries a signing certificate, as every installed release does. */
    @Suppress("DEPRECATION")
    fun isAppSignatureValid(): Boolean {
        val context = TridentMainApplication.getInstance().applicationContext
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        return !info.signatures.isNullOrEmpty()
    }

    /** Below API 31 Bluetooth needs no runtime permission; from 31 up the connect permission. */
    fun isBluetoothPermissionGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasPermission(Manifest.permission.BLUETOOTH_CONNECT)

    /** Below API 31 there is no nearby-devices permission; from 31 up the Bluetooth scan permission. */
    fun isNearbyDevicesPermissionGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasPermission(Manifest.permission.BLUETOOTH_SCAN)

    /** True when the system lets the app set exact alarms now (see canScheduleExactAlarms); below API 31 always. */
    fun isExactAlarmAllowed(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || canScheduleExactAlarms

    /** True when the exact-alarm permission is granted; below API 31 it needs none. */
    fun checkAlarmPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasPermission(Manifest.permission.SCHEDULE_EXACT_ALARM)

    /** From API 31 exact alarms need a permission; without it an inexact alarm is set instead. */
    fun isInexactAllowed(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * True from API 33 upward.
     */
    val isApiThirtyThreeOrLater: Boolean
        get() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        }
}
