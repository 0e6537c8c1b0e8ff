/*
 * Wraps a primitive JSON value in a typed holder and picks the holder subclass, either from a
 * value's runtime type or from a requested class. Both lookups cover Boolean, Int, Long, Float,
 * Double and String, and return null for anything else.
 */
package com.renlalio.trident.app.frameworks.storage.file

open class JsonPrimitiveWrapper<out T>(val value: T) {

    companion object {

        fun <T> fromValue(value: T): JsonPrimitiveWrapper<*>? {
            return when (value) {
                is Boolean -> BooleanJsonWrapper(value)
                is Int -> IntJsonWrapper(value)
                is Long -> LongJsonWrapper(value)
                is Float -> FloatJsonWrapper(value)
                is Double -> DoubleJsonWrapper(value)
                is String -> StringJsonWrapper(value)
                else -> null
            }
        }

        fun extractClass(valueClass: Class<out Any>): Class<out JsonPrimitiveWrapper<*>>?{
            // Branches are tried in order against sample values, so a broad class matches the
            // first sample it accepts: Number gives IntJsonWrapper and Any gives
            // BooleanJsonWrapper.
            return when {
                valueClass.isInstance(true) -> BooleanJsonWrapper::class.java
                valueClass.isInstance(1) -> IntJsonWrapper::class.java
                valueClass.isInstance(1L) -> LongJsonWrapper::class.java
                valueClass.isInstance(1.5f) -> FloatJsonWrapper::class.java
                valueClass.isInstance(1.5) -> DoubleJsonWrapper::class.java
                valueClass.isInstance("") -> StringJsonWrapper::class.java
                else -> null
            }
        }
    }
}
