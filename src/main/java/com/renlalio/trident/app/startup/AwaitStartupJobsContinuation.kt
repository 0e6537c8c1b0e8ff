@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.renlalio.trident.app.startup

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import llbaejwufq.Loader
import llbaejwufq.Value

/**
 * Coroutine body bound to activity. nativeState[1] must be a Value whose i is the arity given to
 * SuspendLambda, and nativeState[2] the completion or null. A shorter array or another type throws
 * before init runs.
 */
class AwaitStartupJobsContinuation private constructor(
    val activity: SplashActivity,
    nativeState: Array<Any?>
) : SuspendLambda((nativeState[1] as Value).i, nativeState[2] as Continuation<Any?>?),
    Function2<CoroutineScope, Continuation<in Unit>, Any?> {

    /**
     * Resume point of the coroutine state machine; starts at 0.
     */
    var label: Int = 0

    // Native setup supplies the superclass constructor arguments and finishes initialization
    constructor(activity: SplashActivity, completion: Continuation<in AwaitStartupJobsContinuation>?) :
        this(activity, `$llbaejwufq$B450d9c6e`(activity, completion))

    /**
     * This runs after the SuspendLambda constructor and finishes setup with the same state array.
     */
    init {
        `$llbaejwufq$E450d9c6e`(this, nativeState)
    }

    public external override fun invokeSuspend(result: Result<Any?>): Any?

    external override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit>

    /**
     * create, invoke and invokeSuspend are all native.
     */
    external override fun invoke(p1: CoroutineScope, p2: Continuation<in Unit>): Any?

    companion object {
        init {
            Loader.l(-1881140649)
        }

        @JvmStatic
        private external fun `$llbaejwufq$B450d9c6e`(activity: SplashActivity, completion: Continuation<*>?): Array<Any?>

        @JvmStatic
        private external fun `$llbaejwufq$E450d9c6e`(target: Any?, state: Any?)
    }
}
