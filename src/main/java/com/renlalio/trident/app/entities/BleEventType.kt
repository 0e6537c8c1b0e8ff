/*
 * Event type codes of the app events recorded for Bluetooth link changes and checks, alarm state
 * changes and errors. The code is what AppEventEntity stores as eventType.
 */
package com.renlalio.trident.app.entities

enum class BleEventType(val rawValue: Int) {
    BleConnect(1),
    BleDisconnect(2),
    /** Fewer than half of the expected readings arrived over Bluetooth. */
    BleDataCountLow(3),
    /** The sensor link dropped more often than allowed. */
    BleDisconnectsHigh(4),
    AlarmStateChanged(5),
    Error(6),
    AppException(7);

    /** Same as rawValue. */
    val code: Int
        get() = rawValue

    /** Same as rawValue. */
    fun code(): Int = rawValue
}
