/*
 * Maps each alarm kind to a single-bit integer code and back.
 */
package com.renlalio.trident.app.database.managers

enum class AlarmType(val rawValue: Int) {
    ALARM_LOW(0x0001),
    ALARM_FIXED_LOW(0x0002),
    ALARM_HIGH(0x0004),
    ALARM_SIGNAL_LOSS(0x0008),
    ALARM_NONE(0x0010);

    companion object {
        /**
         * Scans for an exact match; any other value, including combined bits such as 0x0005,
         * returns null.
         */
        fun fromRawValue(rawValue: Int): AlarmType? {
            for (enum in AlarmType.values()) {
                if (enum.rawValue == rawValue) {
                    return enum
                }
            }
            return null
        }
    }
}
