/*
 * Builds the extended-properties JSON for a current glucose reading. It writes the trend arrow,
 * the actionable and viewed flags, the out-of-range flags, a UTC factory timestamp and whether the
 * reading is the first after a time change. When user thresholds are configured, the range behind
 * the flags may come from the user's own range.
 */
package com.renlalio.trident.app.upload.model

import app.glucose.ExtendedUdoFlag
import app.glucose.SensorReading
import app.glucose.ExtendedUdoState
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.upload.model.UploadDataConstants.HIGH_OUT_OF_RANGE
import com.renlalio.trident.app.upload.model.UploadDataConstants.IS_ACTIONABLE
import com.renlalio.trident.app.upload.model.UploadDataConstants.IS_FIRST_AFTER_TIME_CHANGE
import com.renlalio.trident.app.upload.model.UploadDataConstants.IS_VIEWED
import com.renlalio.trident.app.upload.model.UploadDataConstants.LOW_OUT_OF_RANGE
import com.renlalio.trident.app.upload.model.UploadDataConstants.TREND_ARROW
import com.google.gson.JsonObject
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class CurrentEntryStrategy : GlucoseEntryStrategy {
    override fun process(reading: SensorReading): JsonObject {
        val extendedProperties = JsonObject()

        // The trend key is left out completely when the reading has no arrow.
        reading.getTrendArrow()?.let {
            extendedProperties.addProperty(TREND_ARROW.rawValue, it.rawValue)
        }

        extendedProperties.addProperty(IS_ACTIONABLE.rawValue, reading.getActionable() ?: false)

        var readingRange = reading.getReadingRange();
        // A configured value that is not a String casts to null, which turns off the override
        // below.
        val userSettingsThresholds = Bootstrapper.appConfig.retrieveConfigurationForKey(
            AppConfigConstKeys.UserSettingsKeys.UserThresholds.toString()) as? String

        //Override the reading range if there are settings
        if (userSettingsThresholds?.isNotBlank() == true && readingRange == SensorReading.RangeStatus.inRange) {
            // Only an inRange result is checked again against the user range, so an above or below
            // result from the sensor is kept as is.
            readingRange = reading.getUserReadingRange()
        }

        // Only above or below range writes the two flags; any other range leaves both keys absent
        // rather than false.
        if (readingRange == SensorReading.RangeStatus.aboveRange) {
            extendedProperties.addProperty(
                LOW_OUT_OF_RANGE.rawValue, false)
            extendedProperties.addProperty(
                HIGH_OUT_OF_RANGE.rawValue, true)

        } else if (readingRange == SensorReading.RangeStatus.belowRange) {
            extendedProperties.addProperty(
                LOW_OUT_OF_RANGE.rawValue, true)
            extendedProperties.addProperty(
                HIGH_OUT_OF_RANGE.rawValue, false)
        }

        extendedProperties.addProperty(IS_VIEWED.rawValue, reading.getViewed())

        // Converted to UTC before formatting, so a reading at 10:00+02:00 is written as 08:00 with
        // offset Z.
        val factoryTimestampInUTC =  reading.getZonedTimestamp()
                .withZoneSameInstant(ZoneId.of("UTC"))
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        extendedProperties.addProperty(  Entry.FACTORY_TIMESTAMP, factoryTimestampInUTC.toString())

        // True only when the flag's state is exactly enable; any other state writes false.
        extendedProperties.addProperty(IS_FIRST_AFTER_TIME_CHANGE.rawValue,
            reading.getExtendedUdoState(ExtendedUdoFlag.firstAfterTimeChange) == ExtendedUdoState.enable)
        return extendedProperties
    }
}
