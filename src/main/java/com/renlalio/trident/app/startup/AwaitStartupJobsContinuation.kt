/*
 * Implements the suspend state machine by hand. label tells invokeSuspend whether it runs for the
 * first time or is resuming, and the awaited value arrives either directly or as the resume
 * result. create builds a fresh instance for each launch, so every launch keeps its own label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.renlalio.trident.app.startup

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Coroutine body bound to activity: waits until the system state is Ready, then lets the activity
 * go on when licensed and stop when not.
 */
class AwaitStartupJobsContinuation(
    val activity: SplashActivity,
    completion: Continuation<in AwaitStartupJobsContinuation>?
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<CoroutineScope, Continuation<in Unit>, Any?> {

    /**
     * 0 before the first run and 1 once the wait has started; a resume with 1 goes straight to
     * reading result.
     */
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val ready = if (label == 0) {
            label = 1
            val awaitReady: suspend () -> Any? = {
                StartupTransformFlow(SplashActivity.n(activity).systemState).first()
            }
            // Returning COROUTINE_SUSPENDED hands control back; because this object is the
            // continuation, the Ready value later returns through invokeSuspend's result.
            awaitReady.startCoroutineUninterceptedOrReturn(this).also { if (it === COROUTINE_SUSPENDED) return it }
        } else result.getOrThrow()
        // The cast holds because StartupFilterCollector passes only Ready values on.
        if ((ready as SplashViewModel.SystemState.Ready).isLicensed()) SplashActivity.m(activity) else SplashActivity.o(activity)
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        AwaitStartupJobsContinuation(activity, completion as Continuation<AwaitStartupJobsContinuation>)

    /**
     * create, invoke and invokeSuspend run the body as one coroutine.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<in Unit>): Any? =
        (create(p1, p2) as AwaitStartupJobsContinuation).invokeSuspend(Result.success(Unit))
}
