// Stand-in for the sensor stack's native secure-key-box crypto library (a device component that
// can't be had here). It makes and wraps the database key with the JDK's AES and writes the secure
// log through process1's log operations, in plain bytes.
package com.renlalio.trident.app.frameworks.mobileservices.libre3.security

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Libre3SKBCryptoLib {

    /** A new random 64-byte database key. */
    fun generateDBEncryptionKey(): ByteArray = ByteArray(64).also { random.nextBytes(it) }

    /** The key sealed with the library's own key: a 12-byte nonce, then AES-GCM cipher text. */
    fun wrapDBEncryptionKey(key: ByteArray): ByteArray {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey, GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(key)
    }

    fun unWrapDBEncryptionKey(wrapped: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, wrappingKey, GCMParameterSpec(128, wrapped, 0, 12))
        return cipher.doFinal(wrapped, 12, wrapped.size - 12)
    }

    /** Seals data for another app with the library's own key and the caller's iv (AES-GCM). */
    fun northstarEncrypt(iv: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey, GCMParameterSpec(128, iv))
        return cipher.doFinal(data)
    }

    fun northstarDecrypt(iv: ByteArray, data: ByteArray): ByteArray? {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, wrappingKey, GCMParameterSpec(128, iv))
        return cipher.doFinal(data)
    }

    companion object {
        private const val OPEN_LOG_CREATE = 10
        private const val OPEN_LOG_APPEND = 11
        private const val CLOSE_LOG = 12
        private const val WRITE_LOG = 13
        private const val LOG_SIZE = 15
        private const val LOG_ERROR = 16
        private const val SUCCESS = 1
        private const val FAILURE = 0
        private const val ERROR_NOT_OPEN = 2

        private val random = SecureRandom()
        private val wrappingKey = SecretKeySpec(ByteArray(32).also { random.nextBytes(it) }, "AES")
        private var openLog: File? = null
        private var lastError = 0

        /** The secure log: open (data = file name), write (data = bytes), size, close, last error. */
        @JvmStatic
        @Synchronized
        fun process1(operation: Int, data: ByteArray?, extra: ByteArray?, token: ByteArray?): Int {
            val log = openLog
            return when (operation) {
                OPEN_LOG_CREATE, OPEN_LOG_APPEND -> {
                    val file = File(String(data ?: return fail(ERROR_NOT_OPEN), Charsets.UTF_8))
                    if (operation == OPEN_LOG_CREATE) file.writeBytes(ByteArray(0))
                    openLog = file
                    SUCCESS
                }
                WRITE_LOG -> if (log == null || data == null) fail(ERROR_NOT_OPEN) else SUCCESS.also { log.appendBytes(data) }
                LOG_SIZE -> log?.length()?.toInt() ?: fail(ERROR_NOT_OPEN)
                CLOSE_LOG -> SUCCESS.also { openLog = null }
                LOG_ERROR -> lastError
                else -> FAILURE
            }
        }

        private fun fail(code: Int): Int {
            lastError = code
            return FAILURE
        }
    }
}
