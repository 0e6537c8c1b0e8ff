/*
 * Categories of app notifications, each holding a fixed type string that getType returns.
 */
package com.renlalio.trident.app.services.notificationEvents;

import enums.EnumEntries;
import enums.EnumEntriesKt;

public enum NMCategoryType {
    HighGlucose("highglucose"),
    LowGlucose("lowglucose"),
    FixedLow("fixedlow"),
    SignalLoss("signalloss"),
    SensorExpiry("sensorwxpiry"),
    SensorEnded("sensorended"),
    SensorError("sensorerror"),
    AlarmsUnavailable("alarmsunavialable"),
    UserReminder("userreminder"),
    UserTimer("UserTimer"),
    SensorReady("SensorReady"),
    ReplaceSensor("ReplaceSensor"),
    CheckSensor("CheckSensor"),
    SensorEndingSoon("SensorEndingSoon"),
    InsertionFailure("InsertionFailure");

    /**
     * Built once from values() when the class loads, so getEntries returns the same list on every
     * call instead of copying an array.
     */
    private static final EnumEntries<NMCategoryType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String type;

    NMCategoryType(String type) {
        this.type = type;
    }

    /**
     * Returned exactly as declared, casing included; nothing here converts or matches it.
     */
    public final String getType() {
        return this.type;
    }

    public static EnumEntries<NMCategoryType> getEntries() {
        return $ENTRIES;
    }
}
