/*
 * Lists the alarm handling states, each with an int raw value equal to its declaration position,
 * from inactive at 0 to presented-and-user-cleared at 8.
 */
package com.renlalio.trident.app.database.managers;

import enums.EnumEntries;
import enums.EnumEntriesKt;

/**
 * Enum representing states for alarm handling.
 * Each state has a corresponding raw value.
 */
public enum AlarmState {
    ALARM_STATE_INACTIVE(0),
    ALARM_STATE_PRESENTED(1),
    ALARM_STATE_EVALUATION(2),
    ALARM_STATE_SNOOZED(3),
    ALARM_STATE_DISMISSED(4),
    ALARM_STATE_PENDING_REMOVAL(5),
    ALARM_STATE_AUTO_DISMISSED(6),
    ALARM_STATE_USER_CLEARED(7),
    ALARM_STATE_PRESENTED_AND_USER_CLEARED(8);

    private static final EnumEntries<AlarmState> $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Assigned once, in the constructor, and read back by getRawValue.
     */
    private int rawValue;

    AlarmState(int value) {
        rawValue = value;
    }

    public final int getRawValue() {
        return rawValue;
    }
}
