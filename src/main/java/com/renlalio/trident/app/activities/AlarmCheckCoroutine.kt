/*
 * Suspends the caller until the given job has completed, returning nothing else.
 */
package com.renlalio.trident.app.activities

import kotlinx.coroutines.Job

suspend fun alarmCheckCoroutine(job: Job) {
    job.join()
}
