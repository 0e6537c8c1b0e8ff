/*
 * Suspends the caller until this job completes, by joining it.
 */
package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.Job

internal suspend fun Job.awaitDndPermissionAccessJob() {
    join()
}
