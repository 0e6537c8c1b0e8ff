package com.renlalio.trident.app.frameworks.storage.file

/**
 * Wrapper chosen for Int values by fromValue and extractClass.
 */
class IntJsonWrapper(value: Int) : JsonPrimitiveWrapper<Int>(value)
