/*
 * Holds a snapshot of device attributes and turns it into a JSON object for export, passing each
 * key through the configured device object allowlist. Values are gathered with the nested builder,
 * either set one by one or read back from an exported JSON object through fromJson. Apart from the
 * ready flag, nothing changes after construction. Every query, including isEmpty and
 * hasNotificationsEnabled, rebuilds the JSON from scratch, so the allowlist and the rules for
 * dropping null and blank values apply to them too.
 */
package app.core

import com.braze.configuration.BrazeConfigurationProvider
import com.braze.enums.DeviceKey
import com.braze.models.IPutIntoJson
import com.braze.support.BrazeLogger.Priority.E
import com.braze.support.BrazeLogger.Priority.V
import com.braze.support.BrazeLogger.brazelog
import com.braze.support.JsonUtils
import org.json.JSONException
import org.json.JSONObject

internal class DeviceData(private val configurationProvider: BrazeConfigurationProvider,
                          private val androidVersion: String?,
                          private val carrier: String?,
                          private val brand: String?,
                          private val model: String?,
                          private val locale: String?,
                          private val timezone: String?,
                          private val resolution: String?,
                          private val notificationsEnabled: Boolean?,
                          private val isBackgroundRestricted: Boolean?,
                          private val googleAdvertisingId: String?,
                          private val adTrackingEnabled: Boolean?)
  : IPutIntoJson<JSONObject?>, DeviceExportable {
  /**
   * Set and read only through setReady and isReady; export and the other queries never consult it.
   */
  private var ready = false

  fun setReady(ready: Boolean) {
    this.ready = ready
  }

  fun isReady(): Boolean {
    return ready
  }

  /**
   * True when no field survives export: each one is null, is a blank advertising id or timezone,
   * or is excluded by the allowlist.
   */
  override fun isEmpty(): Boolean {
    return forJsonPut().length() == 0
  }

  /**
   * Reports whether the key is exported, not its value: a stored false still gives true, while
   * null or an allowlist exclusion gives false.
   */
  fun hasNotificationsEnabled(): Boolean {
    return forJsonPut().has(DeviceKey.NOTIFICATIONS_ENABLED.key)
  }

  /**
   * Keys are added in a fixed order. If a JSONException is thrown, the remaining puts are skipped
   * and the exception is logged. Whatever was added before the exception is still returned.
   */
  override fun forJsonPut(): JSONObject {
    val deviceExport = JSONObject()
    try {
      putIfAllowed(configurationProvider, deviceExport, DeviceKey.ANDROID_VERSION, androidVersion)
      putIfAllowed(configurationProvider, deviceExport, DeviceKey.CARRIER, carrier)
      putIfAllowed(configurationProvider, deviceExport, DeviceKey.BRAND, brand)
      putIfAllowed(configurationProvider, deviceExport, DeviceKey.MODEL, model)
      putIfAllowed(configurationProvider, deviceExport, DeviceKey.RESOLUTION, resolution)
      putIfAllowed(configurationProvider, deviceExport, DeviceKey.LOCALE, locale)
      putIfAllowed(configurationProvider, deviceExport, DeviceKey.NOTIFICATIONS_ENABLED, notificationsEnabled)
      putIfAllowed(configurationProvider, deviceExport, DeviceKey.IS_BACKGROUND_RESTRICTED, isBackgroundRestricted)
      // The advertising id and timezone are skipped when blank as well as when null, so an empty
      // string never reaches the export; other strings, such as carrier, are put even when blank.
      googleAdvertisingId?.let {
        if (it.isNotBlank()) {
          putIfAllowed(configurationProvider, deviceExport, DeviceKey.GOOGLE_ADVERTISING_ID, googleAdvertisingId)
        }
      }
      adTrackingEnabled?.let {
        putIfAllowed(configurationProvider, deviceExport, DeviceKey.AD_TRACKING_ENABLED, adTrackingEnabled)
      }
      timezone?.let {
        if (it.isNotBlank()) {
          putIfAllowed(configurationProvider, deviceExport, DeviceKey.TIMEZONE, timezone)
        }
      }
    } catch (e: JSONException) {
      brazelog(E, e) { "Caught exception creating device Json." }
    }
    return deviceExport
  }

  /**
   * Collects optional values and passes them unchanged to the DeviceData constructor. Every field
   * starts null, and a repeated setter call keeps the last value, except for the brand rule below.
   */
  internal class DeviceDataBuilder(private val configurationProvider: BrazeConfigurationProvider) {
    private var androidVersion: String? = null
    private var carrier: String? = null
    private var brand: String? = null
    private var model: String? = null
    private var locale: String? = null
    private var timezone: String? = null
    private var resolution: String? = null
    private var notificationsEnabled: Boolean? = null
    private var isBackgroundRestricted: Boolean? = null
    private var googleAdvertisingId: String? = null
    private var adTrackingEnabled: Boolean? = null

    fun setAndroidVersion(androidVersion: String?): DeviceDataBuilder {
      this.androidVersion = androidVersion
      return this
    }

    fun setBrand(brand: String?): DeviceDataBuilder {
      // Null or blank brands are ignored rather than stored, so an earlier non-blank brand
      // survives a later blank one.
      if (!brand.isNullOrBlank()) {
        this.brand = brand
      }
      return this
    }

    fun setCarrier(carrier: String?): DeviceDataBuilder {
      this.carrier = carrier
      return this
    }

    fun setGoogleAdvertisingId(googleAdvertisingId: String?): DeviceDataBuilder {
      this.googleAdvertisingId = googleAdvertisingId
      return this
    }

    fun setLocale(locale: String?): DeviceDataBuilder {
      this.locale = locale
      return this
    }

    fun setModel(model: String?): DeviceDataBuilder {
      this.model = model
      return this
    }

    fun setResolution(resolution: String?): DeviceDataBuilder {
      this.resolution = resolution
      return this
    }

    fun setTimezone(timezone: String?): DeviceDataBuilder {
      this.timezone = timezone
      return this
    }

    fun setAdTrackingEnabled(adTrackingEnabled: Boolean?): DeviceDataBuilder {
      this.adTrackingEnabled = adTrackingEnabled
      return this
    }

    fun setBackgroundRestricted(backgroundRestricted: Boolean?): DeviceDataBuilder {
      isBackgroundRestricted = backgroundRestricted
      return this
    }

    fun setNotificationsEnabled(notificationsEnabled: Boolean?): DeviceDataBuilder {
      this.notificationsEnabled = notificationsEnabled
      return this
    }

    fun build(): DeviceData {
      return DeviceData(
        configurationProvider,
        androidVersion,
        carrier,
        brand,
        model,
        locale,
        timezone,
        resolution,
        notificationsEnabled,
        isBackgroundRestricted,
        googleAdvertisingId,
        adTrackingEnabled
      )
    }
  }

  companion object {
    /**
     * Rebuilds device data from a JSON object shaped like forJsonPut output by walking every
     * DeviceKey; keys this class does not handle fall to the empty else branch. String fields are
     * read through JsonUtils.getOptionalString.
     */
    fun fromJson(
      configurationProvider: BrazeConfigurationProvider,
      jsonObject: JSONObject
    ): DeviceData {
      val builder = DeviceDataBuilder(configurationProvider)
      for (key in DeviceKey.values()) {
        val jsonKey = key.key
        when (key) {
          DeviceKey.TIMEZONE -> builder.setTimezone(JsonUtils.getOptionalString(jsonObject, jsonKey))
          DeviceKey.CARRIER -> builder.setCarrier(JsonUtils.getOptionalString(jsonObject, jsonKey))
          DeviceKey.ANDROID_VERSION -> builder.setAndroidVersion(JsonUtils.getOptionalString(jsonObject, jsonKey))
          DeviceKey.RESOLUTION -> builder.setResolution(JsonUtils.getOptionalString(jsonObject, jsonKey))
          DeviceKey.LOCALE -> builder.setLocale(JsonUtils.getOptionalString(jsonObject, jsonKey))
          DeviceKey.BRAND -> builder.setBrand(JsonUtils.getOptionalString(jsonObject, jsonKey))
          DeviceKey.MODEL -> builder.setModel(JsonUtils.getOptionalString(jsonObject, jsonKey))
          // Boolean fields are set only when their key is present, so a missing key stays null and
          // is left out of a later export. A present value that optBoolean cannot read as a
          // boolean becomes true here, but false for background restriction and ad tracking below.
          DeviceKey.NOTIFICATIONS_ENABLED -> if (jsonObject.has(jsonKey)) {
            builder.setNotificationsEnabled(jsonObject.optBoolean(jsonKey, true))
          }
          DeviceKey.IS_BACKGROUND_RESTRICTED -> if (jsonObject.has(jsonKey)) {
            builder.setBackgroundRestricted(jsonObject.optBoolean(jsonKey, false))
          }
          DeviceKey.GOOGLE_ADVERTISING_ID -> builder.setGoogleAdvertisingId(JsonUtils.getOptionalString(jsonObject, jsonKey))
          DeviceKey.AD_TRACKING_ENABLED -> if (jsonObject.has(jsonKey)) {
            builder.setAdTrackingEnabled(jsonObject.optBoolean(jsonKey))
          }
          else -> {
          }
        }
      }
      return builder.build()
    }

    /**
     * Puts the value under the key unless the device object allowlist excludes that key.
     */
    @Throws(JSONException::class)
    fun putIfAllowed(
      configurationProvider: BrazeConfigurationProvider,
      deviceExport: JSONObject,
      exportKey: DeviceKey,
      o: Any?
    ) {
      // With the allowlist disabled, every key passes; with it enabled, a key absent from the set
      // is logged and dropped. Example: allowlist enabled and holding only MODEL, so a call for
      // CARRIER adds nothing.
      if (configurationProvider.isDeviceObjectAllowlistEnabled
        && !configurationProvider.deviceObjectAllowlist.contains(exportKey)
      ) {
        brazelog(V) { "Not adding device key <$exportKey> to export due to allowlist restrictions." }
      } else {
        // putOpt does nothing for a null value, so null fields never appear in the export as JSON
        // null.
        deviceExport.putOpt(exportKey.key, o)
      }
    }
  }
}
