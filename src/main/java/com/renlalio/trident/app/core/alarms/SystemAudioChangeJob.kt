/*
 * Suspends the caller until the given job completes, normally or by cancellation.
 */
package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.Job

internal suspend fun awaitSystemAudioJob(job: Job) {
    job.join()
}
