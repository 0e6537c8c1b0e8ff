/*
 * Schedules one background upload job through WorkManager. initialize stores the WorkManager
 * instance. uploadUDOData then queues a one-time UDOWorker request that waits for a connected
 * network and retries with exponential backoff. All requests share one unique name, so calls are
 * chained rather than run side by side.
 */
package com.renlalio.trident.app.upload.UDOWorker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.renlalio.trident.app.util.NavigationHelper
import java.util.concurrent.TimeUnit

object UploadData {
    private lateinit var workManager: WorkManager
    private val TAG: String = javaClass.name
    private val uniqueWorkName by lazy { NavigationHelper.appPackageName }

    /**
     * Must be called before uploadUDOData, or the lateinit workManager access throws.
     */
    fun initialize( context: Context) {
        workManager = WorkManager.getInstance(context)
    }

    fun uploadUDOData(): Boolean {

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val udoWorkerRequest = OneTimeWorkRequestBuilder<UDOWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 10,
                    TimeUnit.SECONDS
                )
                .build()

            // APPEND_OR_REPLACE adds this request after any pending work with the same name, but
            // starts a new chain if that earlier work failed or was cancelled.
            workManager.enqueueUniqueWork(
                uniqueWorkName,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                udoWorkerRequest
            )

        // Returns true whatever the worker later does; only enqueuing happens here.
        return true

    }
}
