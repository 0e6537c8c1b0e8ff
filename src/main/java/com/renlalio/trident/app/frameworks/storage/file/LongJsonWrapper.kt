package com.renlalio.trident.app.frameworks.storage.file

/**
 * Wrapper chosen for Long values by fromValue and extractClass.
 */
class LongJsonWrapper(value: Long) : JsonPrimitiveWrapper<Long>(value)
