/*
 * Suspends the caller until the job completes, starting it first if lazy.
 */
package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.Job

private suspend fun awaitAlarmEventJob1(job: Job) {
                    job.join()
                }
