/*
 * A broadcast receiver whose onReceive and a() run in native code. ReceiverConfig holds late-set
 * strings, and CallbackRegistry holds a logger and a string-producing callback. CallbackRegistry.c
 * must run before b or a is read.
 */
package com.torvodor.librect.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import logging.Logger
import messaging.MessageClient

class MessageReceiver : BroadcastReceiver() {
    /**
     * None of these strings has an initial value. Reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    object ReceiverConfig {
        lateinit var POLARIS: String
        lateinit var ALICE: String
        lateinit var FSLNS_RECEIVER: String
        lateinit var FSL2_DEBUG: String
        lateinit var FSL2_DEBUG_RECEIVER: String
        lateinit var FSL2_STAGING_RELEASE: String
        lateinit var FSL2_STAGING_RECEIVER: String
        lateinit var ALICE_RECEIVER: String
        lateinit var MOCK_UNENCRYPTED_RECEIVER: String
        lateinit var MOCK_ENCRYPTED_RECEIVER: String
        lateinit var FSL3_DEBUG: String
        lateinit var FSL3_DEBUG_RECEIVER: String
        lateinit var FSLNS_RELASE_SIGN: String
        lateinit var FSLMOCK_STAGING_SIGN: String
        lateinit var FSLNS_STAGING_SIGN: String
        lateinit var FSLMOCK_ENCRYPTED_SIGN: String
        lateinit var FSLNS_QA_SIGN: String
        lateinit var FSLMOCK_UNENCRYPTED_SIGN: String

        /**
         * External functions need a loaded native library that implements them. Without one, a
         * call throws UnsatisfiedLinkError.
         */
        external fun a(str: String)
        external fun b(path: String): String
        external fun c(value: String): String

        @JvmStatic
        private external fun `$llbaejwufq$COI`()
    }

    private lateinit var messageClient: MessageClient
    /**
     * Android calls onReceive on the main thread, so slow native work here delays the app.
     */
    external override fun onReceive(context: Context, intent: Intent)
    external fun a(): ByteArray

    object CallbackRegistry {
        private lateinit var logger: Logger
        private lateinit var sharedPrefCallback: (ByteArray, String, String) -> String

        /**
         * Sets both logger and callback together. A second call replaces both.
         */
        fun c(
            logger: Logger,
            callback: (ByteArray, String, String) -> String,
        ) {
            this.logger = logger
            sharedPrefCallback = callback
        }

        /**
         * b and a throw UninitializedPropertyAccessException if c has not run yet.
         */
        fun b(): (ByteArray, String, String) -> String = sharedPrefCallback
        fun a(): Logger = logger

        @JvmStatic
        private external fun `$llbaejwufq$COI`()
    }
}
