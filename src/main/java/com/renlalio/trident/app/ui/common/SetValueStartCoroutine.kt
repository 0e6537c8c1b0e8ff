package com.renlalio.trident.app.ui.common

import kotlinx.coroutines.Job

// Coroutine body used by LiveEvent.setValue: starts the pending job.
internal fun Job.setValueStartCoroutine(): Boolean = start()
