package com.renlalio.trident.app.ui.common

import kotlinx.coroutines.Job

// Coroutine body used by LiveEvent.observe: starts the pending job.
internal fun Job.observeStartCoroutine(): Boolean = start()
