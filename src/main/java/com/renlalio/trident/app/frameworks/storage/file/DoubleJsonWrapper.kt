package com.renlalio.trident.app.frameworks.storage.file

/**
 * Wrapper chosen for Double values by fromValue and extractClass.
 */
class DoubleJsonWrapper(value: Double) : JsonPrimitiveWrapper<Double>(value)
