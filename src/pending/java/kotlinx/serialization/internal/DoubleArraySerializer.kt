/*
 * Serializes DoubleArray as a list of double elements: it reads each element into a growable
 * builder and writes elements by index.
 */
package kotlinx.serialization.internal

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Implements the serializer for [DoubleArray] type.
 */
object DoubleArraySerializer : PrimitiveArraySerializer<Double, DoubleArray, DoubleArrayBuilder>(Double.serializer()) {
    // Number of elements in the array.
    override fun DoubleArray.e(): Int = size

    override fun DoubleArray.toBuilder(): DoubleArrayBuilder = DoubleArrayBuilder(this)

    override fun empty(): DoubleArray = DoubleArray(0)

    /**
     * Appends each decoded value in the order of the calls, so index only tells the decoder which
     * element to read.
     */
    override fun readElement(decoder: CompositeDecoder, index: Int, builder: DoubleArrayBuilder, checkIndex: Boolean) {
        builder.append(decoder.decodeDoubleElement(descriptor, index))
    }

    /**
     * Writes only the first size elements, at indices 0 to size−1.
     */
    override fun writeContent(encoder: CompositeEncoder, content: DoubleArray, size: Int) {
        for (i in 0 until size)
            encoder.encodeDoubleElement(descriptor, i, content[i])
    }
}
