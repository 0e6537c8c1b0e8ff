/*
 * A no-argument callback whose body is native code, shared through a single instance.
 */
package com.torvodor.librect.receiver

import kotlin.jvm.internal.Lambda

/**
 * It extends Lambda with arity 0, so it fits wherever a () -> Unit is expected.
 */
internal class ReceiverCallback :
    Lambda<Unit>(0), () -> Unit {

    external override fun invoke()

    companion object {
        lateinit var INSTANCE: ReceiverCallback

        // INSTANCE is assigned when the companion initializes, before any read of it.
        init {
            INSTANCE = ReceiverCallback()
        }

        @JvmStatic
        private external fun `$llbaejwufq$B74d4e914`(): Array<Any>

        @JvmStatic
        private external fun `$llbaejwufq$COI`()

        @JvmStatic
        private external fun `$llbaejwufq$E74d4e914`(p0: Any, p1: Any)
    }
}
