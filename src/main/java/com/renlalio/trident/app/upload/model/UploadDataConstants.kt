/*
 * Names of the properties an upload entry writes, and the time format values it sends. Nothing in
 * the app gives these names; they follow the camelCase of the neighbouring keys ("factoryTimestamp",
 * "selectedTimeFormat", "valueGlucoseTargetRangeLowInMgPerDl").
 */
package com.renlalio.trident.app.upload.model

enum class UploadDataConstants(val rawValue: String) {
    GLUCOSE_VALUE("valueInMgPerDl"),
    TREND_ARROW("trendArrow"),
    IS_ACTIONABLE("isActionable"),
    IS_FIRST_AFTER_TIME_CHANGE("isFirstAfterTimeChange"),
    IS_VIEWED("isViewed"),
    LOW_OUT_OF_RANGE("lowOutOfRange"),
    HIGH_OUT_OF_RANGE("highOutOfRange"),
    TEXT12HOUR("12hr"),
    TEXT24HOUR("24hr")
}
