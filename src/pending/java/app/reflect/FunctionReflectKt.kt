/*
 * Rebuilds a KFunction for a function object from the Kotlin Metadata annotation on its class. It
 * uses kotlin-reflect internals to deserialize the function descriptor from the metadata.
 */
package app.reflect

import kotlin.reflect.KFunction
import kotlin.reflect.jvm.internal.EmptyContainerForLocal
import kotlin.reflect.jvm.internal.KFunctionImpl
import kotlin.reflect.jvm.internal.deserializeToDescriptor
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.TypeTable
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmMetadataVersion
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmProtoBufUtil
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.MemberDeserializer

@Suppress("UNCHECKED_CAST")
fun <R> Function<R>.reflectFunction(): KFunction<R>? {
	// Returns null when the class has no Kotlin metadata or its d1 data is empty, so callers must
	// handle a missing result.
	val metadata = javaClass.getAnnotation(Metadata::class.java) ?: return null
	
	val rawBytes = metadata.d1.takeIf { it.isNotEmpty() } ?: return null
	
	// Read Kotlin metadata
	val data = JvmProtoBufUtil.readFunctionDataFrom(
			rawBytes, metadata.d2
	)
	val nameResolver = data.first
	val proto = data.second
	
	// The version combines the mv numbers with whether bit 8 of the xi flags is set.
	val version = JvmMetadataVersion(
			metadata.mv, (metadata.xi and 8) != 0
	)
	
	val descriptor = javaClass.deserializeToDescriptor(
			proto, nameResolver,
			TypeTable(proto.typeTable), version, MemberDeserializer::loadFunction
	)
	// The descriptor is wrapped with an empty container for local declarations rather than with an
	// owning class.
	return KFunctionImpl(EmptyContainerForLocal, descriptor) as KFunction<R>
}
