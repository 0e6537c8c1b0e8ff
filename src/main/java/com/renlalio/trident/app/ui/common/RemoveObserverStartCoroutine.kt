package com.renlalio.trident.app.ui.common

import kotlinx.coroutines.Job

// Coroutine body used by LiveEvent.removeObserver: starts the pending job.
internal fun Job.removeObserverStartCoroutine(): Boolean = start()
