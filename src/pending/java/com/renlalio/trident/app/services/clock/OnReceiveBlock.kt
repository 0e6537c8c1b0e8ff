// SuspendLambda is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.renlalio.trident.app.services.clock

import android.content.Intent

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

import llbaejwufq.Loader

/**
 * Coroutine body of arity 2 (scope, continuation). create, invoke and invokeSuspend are native, so
 * Kotlin only holds the captured intent here.
 */
class OnReceiveBlock(private val intent: Intent, completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    companion object {
        init {
            Loader.l(818247869)
        }
    }

    external override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit>

    external override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any?

    external override fun invokeSuspend(result:Result<Any?>): Any?

}
