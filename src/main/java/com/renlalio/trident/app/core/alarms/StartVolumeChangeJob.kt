/*
 * Starts a lazily created job without waiting for it; the Boolean that start returns is ignored.
 */
package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.Job

private fun startVolumeChangeJob(job: Job) {
            job.start()
        }
