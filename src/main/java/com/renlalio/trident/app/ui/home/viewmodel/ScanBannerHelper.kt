/*
 * Picks the description text for a glucose reading's banner, and sends streaming errors to
 * analytics. buildGlucoseAlarmText checks the measurable-range result first, then the alarm status
 * against the target bounds in the current unit. Last, it lets the user range override an in-range
 * result when user thresholds are on. The threshold flag and the alarm string table are file-level
 * values that these functions share.
 */
package com.renlalio.trident.app.ui.home.viewmodel

import android.os.Bundle
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.views.charts.ChartUtils
import com.freestylelibre3.app.es.R
import app.glucose2.GlucoseFormat
import app.glucose2.GlucoseSettingsProvider
import app.glucose.GlycemicAlarmStatus
import ranges.ResultRange
import app.units2.GlucoseUnit

private const val TAG = "ScanBannerViewModel"

private var emptyString: String = ""
/**
 * Indexed directly by GlycemicAlarmStatus.rawValue, so this order must follow those raw values;
 * positions 0 and 3 both give the in-range text.
 */
private val alarmDescriptions = arrayOf(
    R.string.glucoseInRange,
    R.string.glucoseLow,
    R.string.glucoseGoingLow,
    R.string.glucoseInRange,
    R.string.glucoseGoingHigh,
    R.string.glucoseHigh)

/**
 * Read once when the file is first used; a missing or non-string config value gives false, and a
 * string counts as true only if it equals "true", ignoring case.
 */
private val userThresholdsEnabled: Boolean = (Bootstrapper.appConfig.retrieveConfigurationForKey(
  AppConfigConstKeys.UserSettingsKeys.UserThresholds.toString()) as? String)
  ?.toBoolean() ?: false


fun reportStreamingError(errorCode: String) {
  sendStreamingErrorAnalytics(errorCode)
}

fun getEmptyString(): String {
  return emptyString
}

fun isUserThresholdsEnabled(): Boolean {
  return userThresholdsEnabled
}

/**
 * Sends one sensor_error_streaming event with fixed module and action fields plus the given error
 * code.
 */
private fun sendStreamingErrorAnalytics(errorCode: String) {
  val bundle = Bundle()
  bundle.putString("module", "sensor")
  bundle.putString("action", "stream")
  bundle.putString("errorCode", errorCode)
  ServiceDirectory.INSTANCE.analyticsManager.event("sensor_error_streaming", bundle)
}

fun ScanBannerViewModel.buildGlucoseAlarmText(glyAlarm: GlycemicAlarmStatus,
                                              glucose: Double,
                                              @Suppress("UNUSED_PARAMETER") proj: Double,
                                              resultRange: ResultRange,
                                              userResultRange: ResultRange,
                                              targetLow: Int,
                                              targetHigh: Int): String {
  var reading = "resultRange: $resultRange userResultRange: $userResultRange glyAlarm: $glyAlarm proj: $proj t.low: $targetLow t.high: $targetHigh"
  val d = GlucoseSettingsProvider.currentUnit()
  val gst = alarmDescriptions[GlycemicAlarmStatus.NORMAL_GLUCOSE.rawValue]
  // A result beyond the measurable range takes priority over any alarm status.
  reading = if (resultRange == ResultRange.AboveRange) {
    context.getString(R.string.glucoseAboveRange)
  } else if (resultRange == ResultRange.BelowRange) {
    context.getString(R.string.glucoseBelowRange)
  } else {
    // A normal status whose value falls outside the target band yields empty text, so the banner
    // shows no description.
    if (glyAlarm == GlycemicAlarmStatus.NORMAL_GLUCOSE &&
      isGlucoseBelowTarget(glucose, targetLow, d)) {
      emptyString
    } else if (glyAlarm == GlycemicAlarmStatus.NORMAL_GLUCOSE &&
      isGlucoseAboveTarget(glucose, targetHigh, d)) {
      emptyString
    } else if (glyAlarm == GlycemicAlarmStatus.ALARM_NOT_DETERMINED) {
      val resultIsGreaterThanTarget = isGlucoseAboveTarget(glucose, targetHigh, d)
      val resultIsLessThanTarget = isGlucoseBelowTarget(glucose, targetLow, d)
      if (resultIsGreaterThanTarget || resultIsLessThanTarget) {
        emptyString
      } else {
        context.getString(gst)
      }
    } else {
      context.getString(alarmDescriptions[glyAlarm.rawValue])
    }
  }

  // Only in-range results can be overridden; for example, resultRange InRange with userResultRange
  // BelowRange ends with the below-range text, whatever the alarm text was.
  if (userThresholdsEnabled && resultRange == ResultRange.InRange) {
    if (userResultRange == ResultRange.AboveRange) {
      reading = context.getString(R.string.glucoseAboveRange)
    } else if (userResultRange == ResultRange.BelowRange) {
      reading = context.getString(R.string.glucoseBelowRange)
    }
  }

  return reading
}

/**
 * In mg/dL the reading is truncated, so 180.9 against a high of 180 is not above. In mmol/L both
 * sides are converted and rounded to one decimal first, so values equal after rounding do not
 * count as above.
 */
private fun isGlucoseAboveTarget(currentGlucose: Double, targetHigh: Int, glucoseUnit: GlucoseUnit): Boolean {
  var isGreaterThanTarget = false
  when (glucoseUnit) {
    GlucoseUnit.MG_PER_DECILITER -> {
      isGreaterThanTarget = (currentGlucose.toInt() > targetHigh)
    }
    GlucoseUnit.MMOL_PER_LITER, GlucoseUnit.MMOL_PER_LITER_APPROXIMATE -> {
      val currGlucoseMMol = ChartUtils.roundTo(
          currentGlucose / GlucoseFormat().getGlucoseMilligramToMillimoleFactor(), 1)
      val targetHighGlucoseMmol = ChartUtils.roundTo(
          targetHigh / GlucoseFormat().getGlucoseMilligramToMillimoleFactor(),
          1)
      isGreaterThanTarget = currGlucoseMMol > targetHighGlucoseMmol
    }
  }
  return isGreaterThanTarget
}

/**
 * Mirrors the high check: in mg/dL, 69.9 truncates to 69 and is below a low of 70, while in mmol/L
 * rounding to one decimal decides near-ties.
 */
private fun isGlucoseBelowTarget(currentGlucose: Double, targetLow: Int, glucoseUnit: GlucoseUnit): Boolean {
  var isLessThanTarget = false
  when (glucoseUnit) {
    GlucoseUnit.MG_PER_DECILITER -> {
      isLessThanTarget = (currentGlucose.toInt() < targetLow)
    }
    GlucoseUnit.MMOL_PER_LITER, GlucoseUnit.MMOL_PER_LITER_APPROXIMATE -> {
      val currGlucoseMMol = ChartUtils.roundTo(
          currentGlucose / GlucoseFormat().getGlucoseMilligramToMillimoleFactor(), 1)
      val targetLowGlucoseMmol =
          ChartUtils.roundTo(targetLow / GlucoseFormat().getGlucoseMilligramToMillimoleFactor(),
              1)
      isLessThanTarget = currGlucoseMMol < targetLowGlucoseMmol
    }
  }
  return isLessThanTarget
}
