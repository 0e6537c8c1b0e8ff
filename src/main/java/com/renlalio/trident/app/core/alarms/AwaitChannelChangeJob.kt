/*
 * Waits for the given job to complete; a lazy job is started by join.
 */
package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.Job

private suspend fun awaitChannelChangeJob(job: Job) {
                    job.join()
                }
