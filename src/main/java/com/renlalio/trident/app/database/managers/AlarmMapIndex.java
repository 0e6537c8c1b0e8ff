package com.renlalio.trident.app.database.managers;

import enums.EnumEntries;
import enums.EnumEntriesKt;

/**
 * Enum representing different map index values for alarms.
 * Each alarm map index has a corresponding raw value that can be used to refer to it.
 */
public enum AlarmMapIndex {
    /**
     * Raw values 0 to 4 currently equal ordinal(); a new or reordered constant must keep its own
     * value, since nothing checks for duplicates.
     */
    MAP_INDEX_LOW_ALARM(0),
    MAP_INDEX_FIXED_LOW_ALARM(1),
    MAP_INDEX_HIGH_ALARM(2),
    MAP_INDEX_SIGNAL_LOSS_ALARM(3),
    MAP_INDEX_EPISODE_START_FLAG(4);

    private static final EnumEntries<AlarmMapIndex> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private int rawValue;

    AlarmMapIndex(int value) {
        rawValue = value;
    }

    public final int getRawValue() {
        return rawValue;
    }
}
