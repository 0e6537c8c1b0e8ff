/*
 * Starts a lazily created job; returns true only if this call started it.
 */
package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.Job

internal suspend fun Job.startJob(): Boolean = start()

private fun startJob(job: Job) = job.start()
