/*
 * Schedules ServiceUsageLogger as periodic WorkManager work every 15 minutes, which is
 * WorkManager's minimum periodic interval, and caches the WorkManager instance from the first
 * context passed in.
 */
package com.renlalio.trident.app.services.mobileService

import android.content.Context
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object LogUsageOfServices {
    private var workManager: WorkManager? = null

    /**
     * Returns true once the request is enqueued. Each call builds and enqueues a new request.
     */
    fun logPowerUsage(context: Context): Boolean {
        val powerUsageRequest = PeriodicWorkRequest.Builder(ServiceUsageLogger::class.java, 15, TimeUnit.MINUTES).build()
        if (workManager == null)
            workManager = WorkManager.getInstance(context)
        if (workManager != null) {
            workManager!!.enqueue(powerUsageRequest)
            return true
        }
        else {
            return false
        }
    }
}
