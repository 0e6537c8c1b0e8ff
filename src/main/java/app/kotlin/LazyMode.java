/*
 * Three lazy initialization modes, with a static entries object built from values().
 */
package app.kotlin;

import enums.EnumEntries;
import enums.EnumEntriesKt;

public enum LazyMode {
    SYNCHRONIZED,
    PUBLICATION,
    NONE;
    private static final EnumEntries<LazyMode> $ENTRIES = EnumEntriesKt.enumEntries(LazyMode.values());
}
