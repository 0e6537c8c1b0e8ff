package com.torvodor.librect.receiver

import kotlin.jvm.internal.Lambda
import llbaejwufq.Loader
import llbaejwufq.Value

internal class ReceiverCallback private constructor(args: Array<Any>) :
    Lambda<Unit>((args[0] as Value).i), () -> Unit {

    // Arity and state are supplied and bound by native code.
    constructor() : this(`$llbaejwufq$B74d4e914`())

    init {
        // Runs after the Lambda constructor, so the arity is already set when native code binds
        // state.
        `$llbaejwufq$E74d4e914`(this, args)
    }

    external override fun invoke()

    companion object {
        lateinit var INSTANCE: ReceiverCallback

        init {
            Loader.l(-1727504447)
            `$llbaejwufq$COI`()
        }

        @JvmStatic
        private external fun `$llbaejwufq$B74d4e914`(): Array<Any>

        @JvmStatic
        private external fun `$llbaejwufq$COI`()

        @JvmStatic
        private external fun `$llbaejwufq$E74d4e914`(p0: Any, p1: Any)
    }
}
