/*
 * Presents an enum array as a fixed-size list whose contains and index lookups check the slot at
 * each constant's ordinal instead of scanning the array.
 */
package enums

import java.io.Serializable

internal class EnumEntriesList<T : Enum<T>> (
    private val entries: Array<T>
) : AbstractList<T>(), EnumEntries<T>, Serializable {

    override fun contains(element: T): Boolean = containsEntry(element)

    override val size: Int get() = entries.size

    /**
     * True only when that slot holds the very same instance; an ordinal past the end gives null,
     * and so false.
     */
    fun containsEntry(element: T)  = entries.getOrNull(element.ordinal) === element

    override fun indexOf(element: T) : Int = indexOfEntry(element)

    override fun lastIndexOf(element: T) : Int = lastIndexOfEntry(element)

    override fun get(index: Int): T {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    fun indexOfEntry(element: T)  : Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * Each constant sits at one ordinal, so its last index equals its first.
     */
    fun lastIndexOfEntry(element: T) : Int = indexOf(element)
}
