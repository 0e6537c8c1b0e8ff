/*
 * Holds a String as the string variant of the JSON primitive wrapper.
 */
package com.renlalio.trident.app.frameworks.storage.file

class StringJsonWrapper(value: String) : JsonPrimitiveWrapper<String>(value)
