/*
 * Declares a message-less exception type with a fixed serialization version.
 */
package com.renlalio.trident.app.exceptions

@Suppress("unused")
class DecoderException : Exception() {

    companion object {
        private const val serialVersionUID = 1L
    }
}
