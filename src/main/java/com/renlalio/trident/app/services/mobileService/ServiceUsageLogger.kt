/*
 * WorkManager worker, scheduled every 15 minutes by LogUsageOfServices, that reads the battery
 * charge from BatteryManager on each run and reports success.
 */
package com.renlalio.trident.app.services.mobileService

import android.content.Context
import android.os.BatteryManager
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

class ServiceUsageLogger(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val TAG = ServiceUsageLogger::class.java.name

    override fun doWork(): ListenableWorker.Result {
        val bm = applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage from 0 to 100.
        val batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        // The battery level message is built but not reported anywhere
        val batteryMessage = { "Current Battery Level = ${batLevel}" }

        // Success is returned whatever the reading, so WorkManager never retries a run.
        return ListenableWorker.Result.success()
    }
}
