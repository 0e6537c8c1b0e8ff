package com.renlalio.trident.app.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

object CoroutineUtils {

    /**
     * Create a new CoroutineScope with a supervisor job
     * This scope can be cancelled by calling cancel()
     * It will automatically cancel all the children coroutines when the parent is cancelled
     * @return CoroutineScope
     * */
    @JvmStatic
    fun createScope(name: String): CoroutineScope {
        // MainScope has a SupervisorJob and runs on Dispatchers.Main, so a failing child does not
        // cancel its siblings.
        return MainScope() + CoroutineName(name)
    }

    object Jobs {
        private fun createJob(scope: CoroutineScope, func: () -> Unit, dispatcher: CoroutineDispatcher): Job {
            val logMessage = { "ASYNC - createJob" }
            return scope.launch(dispatcher) {
                func()
            }
        }

        // Create a job in its own scope, so it can't be cancelled by the caller's parent
        @JvmStatic
        fun createJobUI(func: () -> Unit): Job {
            val logMessage = { "ASYNC - createJobUI" }
            // Each call gets a fresh scope. The returned Job is the only handle for cancelling it.
            return createJob(createScope("createJobUI"), func, Dispatchers.Main)
        }
    }

    fun launchWithDelay(delayMillis: Long, dispatcher: CoroutineDispatcher = Dispatchers.IO, block: () -> Unit): Job {
        // The new scope has no link to the caller. If the returned Job is cancelled before the
        // delay ends, block never runs.
        return CoroutineScope(dispatcher).launch {
            delay(delayMillis)
            block()
        }
    }
}
