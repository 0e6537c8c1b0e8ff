/*
 * Maps each glucose alarm kind to and from the integer codes used when serialized, in string
 * fields and in the alarm service's request codes, and onward to a notification channel and an
 * alarm engine type code. The three lookups return null when no code matches.
 */
package com.renlalio.trident.app.ui.alarm.model

enum class GlucoseNotificationType(val serializedValue: Int) {
    HIGH_GLUCOSE(1),
    LOW_GLUCOSE(2),
    FIX_LOW_GLUCOSE(3),
    SIGNAL_LOSS(4),
    SENSOR_ENDED(5);

    companion object {
        fun deserialize(value: Int) =
            values().firstOrNull { it.serializedValue == value }

        fun fromStringFieldValue(value: String): GlucoseNotificationType? =
            values().firstOrNull { it.serializedValue.toString() == value }

        // Request codes used by the glucose alarm service
        fun fromGlucoseAlarmServiceRequestCode(requestCode: Int) = when (requestCode) {
            1025 -> HIGH_GLUCOSE
            1020 -> LOW_GLUCOSE
            1015 -> FIX_LOW_GLUCOSE
            1035 -> SIGNAL_LOSS
            1030 -> SENSOR_ENDED
            1065 -> SENSOR_ENDED
            1070 -> SENSOR_ENDED
            else -> null
        }
    }

    fun toChannelId() = when (this) {
        HIGH_GLUCOSE -> "High Glucose Notification Channel ID"
        LOW_GLUCOSE -> "Low Glucose Notification Channel ID"
        FIX_LOW_GLUCOSE -> "Fixed Low Notification Channel ID"
        SIGNAL_LOSS -> "Signal Loss Notification Channel ID"
        // SENSOR_ENDED posts on the same channel as SIGNAL_LOSS.
        SENSOR_ENDED -> "Signal Loss Notification Channel ID"
    }

    // Alarm type codes of the alarm engine
    fun toAlarmEngineConstant() = when (this) {
        HIGH_GLUCOSE -> 3
        LOW_GLUCOSE -> 1
        FIX_LOW_GLUCOSE -> 2
        SIGNAL_LOSS -> 4
        SENSOR_ENDED -> 6
    }
}
