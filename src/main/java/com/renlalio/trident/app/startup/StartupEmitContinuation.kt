/*
 * Holds the resume state for a suspended call owned by a StartupFilterCollector; invokeSuspend is
 * declared external, so its body comes from native code.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.renlalio.trident.app.startup

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class StartupEmitContinuation(val owner: StartupFilterCollector<*>, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var firstArg: Any? = null
    var secondArg: Any? = null
    var result: Any? = null

    public external override fun invokeSuspend(result: Result<Any?>): Any?
}
