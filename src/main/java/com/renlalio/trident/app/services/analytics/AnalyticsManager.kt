/*
 * Routes app analytics calls to two sinks: a Braze event logger and a Segment-backed telemetry
 * client. Each event goes to Braze first when the app-messaging config allows it. It then goes to
 * telemetry only if analytics is enabled and its name is on a fixed allow-list. Some sensor events
 * first get details of the active or first stored sensor added to their bundle, and the bundle's
 * String values then become telemetry params. User traits follow the same pattern, with Braze
 * gated by the debug-drawer flag, and one shared instance comes from the companion's instance().
 */
package com.renlalio.trident.app.services.analytics

import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle

import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.utils.CredentialLogger
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.services.crashReporting.SentryManager
import com.renlalio.trident.app.services.labeling.BrazeConfigList
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.util.AppPreferences

import com.telemetry.segment.SegmentClient
import com.telemetry.segment.SegmentConfig

import app.analytics.TelemetryClient

import telemetry.TelemetryParam
import telemetry.TelemetryProperty

import brazelogging.BrazeEventLogger

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

class AnalyticsManager(
    application: Application
) : Analytics {
    /**
     * Built on first access, which happens only after analytics is enabled and a listed event, a
     * listed trait or identify arrives. A null API key from config becomes an empty string. Before
     * the first flush it records logged_in and sensor_status as TRUE/FALSE strings, plus
     * sensor_serial_number, which is a single space when no sensor is active; these values are
     * captured once here and not refreshed.
     */
    private val telemetry: TelemetryClient by lazy {
        val config = SegmentConfig(
            AppPreferences.getInstallId(application.baseContext),
            true,
            true,
            true,
            10,
            2,
            AppConfig.getConfigString(AppConfigConstKeys.UserSettingsKeys.AppAnalyticsAPIKey.toString()) ?: ""
        )
        val configs = listOf(SegmentClient(config))
        TelemetryClient(configs).apply {
            initClients(TridentMainApplication.instance.baseContext)
            // Check if the user is logged in or not
            if (LibreAccountManager.isLoggedIn()) {
                setUserProperty(TelemetryProperty("logged_in", "TRUE"))
            } else {
                setUserProperty(TelemetryProperty("logged_in", "FALSE"))
            }
            // Check if there is an active sensor
            if (SensorEntityManager.getActiveSensor() != null) {
                val serialNumber =
                    TelemetryProperty("sensor_serial_number", SensorEntityManager.getActiveSensor()?.serialNumber)
                setUserProperty(TelemetryProperty("sensor_status", "TRUE"))
                // Add the serial number to the analytics
                this.setUserProperty(serialNumber)
            } else {
                setUserProperty(TelemetryProperty("sensor_status", "FALSE"))
                val serialNumber = TelemetryProperty("sensor_serial_number", " ")
                this.setUserProperty(serialNumber)
            }
            flushClients()
        }
    }


    /**
     * Set by setAnalyticsEnabled from the app configuration's analytics setting; telemetry is sent
     * only while it is on.
     */
    @Volatile
    private var analyticsEnabled = false

    private val libreAccountManager by lazy {
        Bootstrapper.libreAccountManager
    }

    /**
     * Allow-list checked by every telemetry path; names outside it can still reach Braze but are
     * never tracked in telemetry. Matching is exact and case-sensitive, so both spellings of the
     * auth-failure event are listed.
     */
    private val schemaEvents = listOf(
        "sensor_error_streaming",
        "splash_get_started",
        "splash_sign_in",
        "signup_attempt",
        "consent_response",
        "login_attempt",
        "nfc_scan",
        "SensorAuthFailure",
        "sensor_auth_failure",
        "sensor_terminated",
        "sensor_started"
    )

    /**
     * Only these trait names are forwarded by property() to telemetry; other names can still go to
     * Braze.
     */
    private val schemaTraits = listOf(
        "sensor_status",
        "app_language",
        "logged_in",
        Properties.Alarms.LowGlucoseAlarmSwitch.key,
        Properties.Alarms.HighGlucoseAlarmSwitch.key,
        Properties.Alarms.LOW_GLUCOSE_ALARM_OVERRIDE.key,
        Properties.Alarms.HIGH_GLUCOSE_ALARM_OVERRIDE.key,
        Properties.Alarms.SIGNAL_LOSS_ALARM_OVERRIDE.key,
        Properties.Alarms.SignalLossAlarmSwitch.key,
        Properties.SensorType.ACTIVE_SENSOR_TYPE.key,
        Properties.SensorProperty.SENSOR_SERIAL_NUMBER.key,
        Properties.SensorType.SENSOR_TYPE.key,
        Properties.AppLanguage.APP_LANGUAGE.key

    )

    /**
     * Events whose bundle gets sensor details from addSensorParams in event(keyName, data). Each
     * is also in schemaEvents, so the allow-list never blocks an enriched event.
     */
    private val eventToAddParams = listOf(
        "nfc_scan",
        "SensorAuthFailure",
        "sensor_terminated",
        "sensor_error_streaming",
        "sensor_auth_failure"
    )

    /**
     * Maps a stored sensor status code to a label. Codes 3 and 5 both give Paired, and any code
     * outside 0..7, such as 9 or -1, falls back to NotDetermined.
     */
    private fun determineUpdatedState(status: Int): String {
        return when (status) {
            0 -> "Manufacture"
            1 -> "NotDetermined"
            2 -> "InsertionDetection"
            3 -> "Paired"
            4 -> "TerminatedNormal"
            5 -> "Paired"
            6 -> "ErrorTerminated"
            7 -> "InsertionFailed"
            else -> "NotDetermined"
        }
    }

    // Accepts bundle and event name; adds the sensor details to the bundle
    private fun addSensorParams(
        bundle: Bundle,
        eventName: String
    ): Bundle {
        // Retrieve the sensor active entity
        val sensorActiveEntity = SensorEntityManager.getActiveSensor()
        val state = AppCore.getSensorState()
        val sensor = state?.sensor
        // If there is retrieve sensor session and determine its state
        if (sensorActiveEntity != null) {
            // With an active sensor every field is written, overwriting any same-named keys the
            // caller put in the bundle; the caller's bundle is changed in place and also returned.
            bundle.putString("serialNumber", sensorActiveEntity.serialNumber)
            bundle.putString("activationDate",convertDateTime(sensorActiveEntity.activationDateUTC.toString()))
            bundle.putString("productType", sensorActiveEntity.productType.toString())
            bundle.putString("puckGen", sensorActiveEntity.generation.toString())
            bundle.putString("firmwareVersion", sensorActiveEntity.fwVersion)
            sensor?.let {
                // Remaining time is the sensor's wearDuration minus the entity's currentLifeCount,
                // times 60; for example, 20 minus 5 gives 900. The key is omitted when AppCore has
                // no sensor state.
                val calculateWearDuration = it.wearDuration - sensorActiveEntity.currentLifeCount
                bundle.putString(
                    "timeRemaining",
                    (calculateWearDuration * 60).toString()
                )
            }
            bundle.putString(
                "sensorState",
                determineUpdatedState(sensorActiveEntity.status)
            )
        } else if (SensorEntityManager.getAllSensors().isNotEmpty() == true && eventName != "nfc_scan") {
            val sensorEntity = SensorEntityManager.getAllSensors().first()
            val updatedState = determineUpdatedState(sensorEntity!!.status)
            bundle.putString("serialNumber", sensorEntity.serialNumber)
            bundle.putString("sensorState", updatedState)
        } else {
            bundle.putString(
                "sensorState",
                "NotDetermined"
            )
        }
        return bundle
    }
    /**
     * Keeps only values readable as Strings; Bundle.getString returns null for other types, so
     * those keys are dropped. A null bundle gives an empty list.
     */
    private fun convertBundleToParams(bundle: Bundle?): ArrayList<TelemetryParam> {
        val params = arrayListOf<TelemetryParam>()
        bundle?.let { theBundle ->
            theBundle.keySet().forEach { key ->
                theBundle.getString(key)?.let { value ->
                    params.add(TelemetryParam(key = key, value = value))
                }
            }
        }
        return params
    }
    /**
     * Input must match the parse pattern exactly, with an English day name, month abbreviation and
     * zone name; otherwise parse throws DateTimeParseException, which propagates out of
     * addSensorParams and event().
     */
    private fun convertDateTime(dateTime: String): String {
        val dtf = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH)
        // Output puts the month before the day. "HH" gives hours 0-23, so midnight prints as 00.
        val df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).withZone(
            ZoneOffset.UTC)
        val date = dtf.parse(dateTime)
        return df.format(date)
    }
    private fun sendEventsToBraze(eventName: String, bundle: Bundle?) {
        // Braze gets events regardless of analyticsEnabled. A missing config value becomes the
        // string null, which toBoolean turns into false; only a case-insensitive true enables
        // sending.
        val appMessaging = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.AppMessaging.toString()).toString().toBoolean()
        if (appMessaging) {
            val finalEvents = BrazeConfigList.allowedEventsList
            val params = HashMap<String, String>()
            // Unlike convertBundleToParams, every value is stringified with toString, so
            // non-String values are kept and null values become the text null.
            bundle?.keySet()?.forEach { key ->
                params[key] = bundle[key].toString()
            }
            val brazeManager = TridentMainApplication.brazeManager
            // If the Braze manager is not yet set, the event is skipped without any error.
            if (brazeManager != null) {
                val brazeEventLogger = BrazeEventLogger(brazeManager, CredentialLogger)
                brazeEventLogger.logEvent(eventName, params, finalEvents, false)
            }
        }
    }

    override fun event(keyName: String, data: Bundle?) {
        sendEventsToBraze(keyName, data)
        // The Braze send above happens before this gate, so it does not depend on the analytics
        // toggle.
        if (!analyticsEnabled || !schemaEvents.contains(keyName)) {
            return
        }
        // Enrichment needs a non-null bundle; with null data the event is tracked with no params.
        if (eventToAddParams.contains(keyName) && data != null) {
            addSensorParams(bundle = data, keyName)
        }
        val params = convertBundleToParams(data)
        telemetry.trackEvent(keyName, params)
    }

    override fun identify(userID: String) {
        // When analytics is off the id is dropped, not stored for a later call.
        if (analyticsEnabled) telemetry.setUserId(userID)
    }

    override fun logAsEventOrNFException(name: String, data: Bundle?) {
        // The Sentry report is made before, and independently of, the analytics gate in event().
        SentryManager.logEventAsNonFatalException(name, data)
        event(name, data)
    }

    override fun logEvent(name: String, data: Bundle?) {
        sendEventsToBraze(name, data)
        // Names outside schemaEvents stop here after Braze; listed names continue into event(),
        // which runs its own Braze send and gates.
        if (!schemaEvents.contains(name)) {
            return
        }
        event(name, data)
    }

    override fun property(name: String, property: String?) {
        // The Braze trait is logged only while the debug drawer flag is on and the value is
        // non-null.
        val isDebug = AppPreferences.isEnabled(AppPreferences.debugDrawerFlag())
        if (isDebug) {
            val brazeUserTraits = BrazeConfigList.allowedTraitsList
            brazeUserTraits.add("app_language")
            if (property != null) {
                val brazeManager = TridentMainApplication.brazeManager
                if (brazeManager != null) {
                    val brazeEventLogger = BrazeEventLogger(brazeManager, CredentialLogger)
                    brazeEventLogger.logProperty(name, property, brazeUserTraits, false)
                }
            }
        }
        // Telemetry accepts only the listed trait names, and only while analytics is on, whatever
        // Braze did.
        if (!analyticsEnabled || !schemaTraits.contains(name)) {
            return
        }
        // A null value still reaches telemetry here, even though Braze skipped it.
        val telemetryProperty = TelemetryProperty(name, property)

        telemetry.setUserProperty(telemetryProperty)
    }

    override fun setAnalyticsEnabled(enabled: Boolean) {
        analyticsEnabled = enabled
    }

    override fun event(keyName: String) {
        sendEventsToBraze(keyName, null)
        // Same gates as the bundle variant, but with no sensor enrichment and no params.
        if (!analyticsEnabled || !schemaEvents.contains(keyName)) {
            return
        }
        telemetry.trackEvent(keyName)
    }

    fun logEvent(name: String, data: ArrayList<TelemetryParam>) {
        // Takes ready-made params, so there is no Braze send and no sensor enrichment; only the
        // enabled flag and the allow-list apply.
        if (!analyticsEnabled || !schemaEvents.contains(name)) {
            return
        }
        telemetry.trackEvent(name, data)
    }

    /**
     * Built when the manager is constructed, not lazily.
     */
    val prefs: SharedPreferences = AppPreferences.AppPreferencesBuilder().build()

    companion object {
        @Volatile
        private var cachedInstance: AnalyticsManager? = null

        // Double-checked locking on the companion. The volatile read skips the lock once an
        // instance is set, and the second check inside synchronized stops two threads from each
        // constructing one. The application argument matters only on the first call; later calls
        // return the cached manager and ignore it.
        fun instance(application: Application): AnalyticsManager {
            return cachedInstance
                ?: synchronized(this) {
                    cachedInstance
                        ?: AnalyticsManager(application).also { cachedInstance = it }
                }
        }
    }
}
