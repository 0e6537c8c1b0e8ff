package com.renlalio.trident.app.ui.common

import kotlinx.coroutines.Job

// Coroutine body used by LiveEvent.observeForever: starts the pending job.
internal fun Job.observeForeverStartCoroutine(): Boolean = start()
