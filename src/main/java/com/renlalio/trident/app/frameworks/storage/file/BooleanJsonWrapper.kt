package com.renlalio.trident.app.frameworks.storage.file

/**
 * Wrapper chosen for Boolean values by fromValue and extractClass.
 */
class BooleanJsonWrapper(value: Boolean) : JsonPrimitiveWrapper<Boolean>(value)
