/*
 * Assembles a DeviceSettings snapshot from the current app and system state. It records a fixed
 * firmware string, the current time, the language, the glucose target range, the clock format, the
 * carb unit and the glucose unit. Most values go into the miscellaneous object, while the glucose
 * unit goes into factoryConfig.
 */
package com.renlalio.trident.app.upload.model

import android.content.Context
import android.text.format.DateFormat
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.upload.model.UploadDataConstants.TEXT12HOUR
import com.renlalio.trident.app.upload.model.UploadDataConstants.TEXT24HOUR
import app.glucose2.GlucoseSettingsProvider
import app.units2.CarbUnit
import org.joda.time.DateTime

class DeviceSettingsBuilder : BaseEntryBuilder() {

    companion object {
        fun createDeviceSettings(context:Context): DeviceSettings {
            val deviceSettings = DeviceSettings()

            deviceSettings.firmwareVersion = "3.6.3"
            // Joda DateTime's toString gives ISO 8601 text with the default zone's offset.
            deviceSettings.timestamp = DateTime(AppCore.timeOsFunctions.getCurrentDate()).toString()

            // Language and country joined by an underscore, for example en_US.
            deviceSettings.miscellaneous.addProperty(
                "selectedLanguage",
                java.util.Locale.getDefault().language + "_" + java.util.Locale.getDefault().country
            )

            deviceSettings.miscellaneous.addProperty(
                "valueGlucoseTargetRangeLowInMgPerDl",
                GlucoseSettingsProvider.targetRangeLowInMgPerDl()
            )

            deviceSettings.miscellaneous.addProperty(
                "valueGlucoseTargetRangeHighInMgPerDl",
                GlucoseSettingsProvider.targetRangeHighInMgPerDl()
            )

            deviceSettings.miscellaneous.addProperty(
                "selectedTimeFormat", if (DateFormat.is24HourFormat(context)) {
                    TEXT24HOUR
                } else {
                    TEXT12HOUR
                }.rawValue

            )

            // A missing setting becomes the text "null", which maps to CarbUnit.NONE and so to
            // grams of carbs.
            val uomkw = AppConfig.retrieveConfigurationForKey(
                AppConfigConstKeys.UserSettingsRuntimeKeys.UserCarbUnit.toString()).toString()

            deviceSettings.miscellaneous.addProperty(
                "selectedCarbType",  transformCarbohydrateUnit(if(uomkw != "null") CarbUnit.fromSerializedString(uomkw) else CarbUnit.NONE))

            deviceSettings.factoryConfig.addProperty( "UOM", GlucoseSettingsProvider.unitProvider().displayName(context))

            return deviceSettings
        }
    }

}
