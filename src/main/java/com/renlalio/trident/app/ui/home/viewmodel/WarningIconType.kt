/*
 * Lists the kinds of banner warning icon, each with an integer code that fromRawValue maps back to
 * its constant.
 */
package com.renlalio.trident.app.ui.home.viewmodel

enum class WarningIconType constructor(val rawValue: Int) {
  NONE(0),
  WARNING_LOW_OUT_OF_RANGE(1),
  WARNING_LOW_GLUCOSE(2),
  WARNING_PROJECTED_LOW_GLUCOSE(3),
  WARNING_PROJECTED_HIGH_GLUCOSE(4),
  WARNING_HIGH_GLUCOSE(5),
  WARNING_HIGH_OUT_OF_RANGE(6),
  WARNING_SENSOR_TOO_HOT(7),
  WARNING_SENSOR_TOO_COLD(8);

  companion object {
    /**
     * Scans every constant and returns null for a code with no match, such as 9.
     */
    fun fromRawValue(value: Int): WarningIconType? {
      return values().find {
        it.rawValue == value
      }
    }
  }
}
