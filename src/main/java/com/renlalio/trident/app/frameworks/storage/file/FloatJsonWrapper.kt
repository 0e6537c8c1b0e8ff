package com.renlalio.trident.app.frameworks.storage.file

/**
 * Wrapper chosen for Float values by fromValue and extractClass.
 */
class FloatJsonWrapper(value: Float) : JsonPrimitiveWrapper<Float>(value)
