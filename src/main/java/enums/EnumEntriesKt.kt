/*
 * Wraps an enum's constants in a read-only EnumEntries list backed by the given array.
 */
@file:JvmName("EnumEntriesKt")

package enums

public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> {
    return EnumEntriesList(entries)
}
