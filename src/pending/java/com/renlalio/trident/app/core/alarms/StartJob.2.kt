package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.Job

/**
 * Returns false if the job was already started or has finished.
 */
private fun startJob(job: Job) = job.start()
