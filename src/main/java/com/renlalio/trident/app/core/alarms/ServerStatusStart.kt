/*
 * Starts a job, returning false if it had already started or completed.
 */
package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.Job

internal fun startServerStatusJob(job: Job): Boolean = job.start()
