/*
 * Growable buffer that collects longs and hands back a copy trimmed to the written elements.
 */
package kotlinx.serialization.internal

import java.util.Arrays
import kotlin.math.max

class LongArrayBuilder(bufferWithData: LongArray) : PrimitiveArrayBuilder<LongArray>() {
    private var buffer: LongArray = bufferWithData
    /**
     * Starts after the given data, so the elements of the passed array count as already written.
     */
    private var position: Int = bufferWithData.size

    init {
        ensureCapacity(10)
    }

    override fun ensureCapacity(requiredCapacity: Int) {
        if (buffer.size < requiredCapacity)
            // Grows to at least double the current size: an empty buffer asked for 10 becomes 10,
            // and a 10-element buffer asked for 11 becomes 20.
            buffer = Arrays.copyOf(buffer, max(requiredCapacity, buffer.size * 2))
    }

    // Number of elements written so far.
    override fun d(): Int = position
    public fun append(c: Long) {
        ensureCapacity()
        buffer[position++] = c
    }

    // Copy of the written elements only.
    override public fun a(): LongArray =
        Arrays.copyOf(buffer, position)
}
