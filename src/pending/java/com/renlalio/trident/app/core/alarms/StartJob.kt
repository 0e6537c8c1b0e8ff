package com.renlalio.trident.app.core.alarms

import kotlinx.coroutines.Job

/**
 * Returns true only if this call started the job; false if already started or finished.
 */
internal suspend fun Job.startJob(): Boolean = start()
