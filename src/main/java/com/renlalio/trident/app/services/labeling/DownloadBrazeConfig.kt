/*
 * Downloads a whitelist JSON through the labeling service in a WorkManager job, passes it to
 * BrazeConfigList, and restarts the messaging SDK when the JSON's session timeout differs from the
 * stored one. scheduleJob resets the retry delay and enqueues an immediate job. On download or
 * processing errors with app messaging enabled, scheduleRetry enqueues a delayed replacement job.
 * retryDelaySeconds is companion state shared by both schedulers and the worker, and each
 * scheduler cancels earlier work under the same tag before enqueuing.
 */
package com.renlalio.trident.app.services.labeling

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.util.AppPreferences
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import timber.log.Timber

class DownloadBrazeConfig(var context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    companion object {
        /**
         * Shared by every request so that cancelAllWorkByTag removes earlier pending downloads
         * before a new one is queued.
         */
        private const val TAG = "download_braze_config_job_tag"

        @JvmStatic
        var retryDelaySeconds: Long = 0L

        private fun scheduleRetry(context: Context) {
            // The delay doubles from a start of 60, giving 60, 120, 240, 480, 960 and 1920. The
            // next value, 3840, is capped to 3600 below.
            retryDelaySeconds =
                if (retryDelaySeconds == 0L)
                    60L
                else
                    retryDelaySeconds * 2

            if (retryDelaySeconds > 3600)
                retryDelaySeconds = 3600

            Timber.e("[Braze] ReScheduling Braze whitelist download job, retryDelaySeconds: $retryDelaySeconds")
            val workManager = WorkManager.getInstance(context)
            workManager.cancelAllWorkByTag(TAG)
            val workRequest = OneTimeWorkRequestBuilder<DownloadBrazeConfig>()
                .addTag(TAG)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10, TimeUnit.SECONDS
                )
                .setInitialDelay(retryDelaySeconds, TimeUnit.SECONDS)
                .build()
            workManager.enqueue(workRequest)
        }

        @JvmStatic
        fun scheduleJob(context: Context) {
            Timber.i("[Braze] Scheduling Braze whitelist download job")
            // Restarts the retry sequence, so the next failure waits 60 seconds again.
            retryDelaySeconds = 0L
            val workManager = WorkManager.getInstance(context)
            workManager.cancelAllWorkByTag(TAG)
            val workRequest = OneTimeWorkRequestBuilder<DownloadBrazeConfig>()
                .addTag(TAG)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10, TimeUnit.SECONDS
                )
                .build()
            workManager.enqueue(workRequest)
        }
    }

    /**
     * Disables the manager, reinitializes it with the stored key, endpoint and account id plus the
     * new timeout, then re-enables it. The null-safe calls skip these steps when mBrazeManager is
     * null.
     */
    private fun initializeBraze(sessionTimeOut: Int) {
        TridentMainApplication.mBrazeManager?.disable()
        Timber.i("[Braze] AppMessagingAPIKey <redacted>")
        Timber.i("[Braze] AppMessagingSDKEndPoint " + AppPreferences.getAppMessagingSdkEndpoint(TridentMainApplication.getInstance()))
        Timber.i("[Braze] Session Time out $sessionTimeOut")
        // start the Braze SDK
        TridentMainApplication.mBrazeManager?.initialize(
            AppPreferences.getAppMessagingApiKey(TridentMainApplication.getInstance()),
            AppPreferences.getAppMessagingSdkEndpoint(TridentMainApplication.getInstance()),
            LibreSessionStore.getAccountId(),
            sessionTimeOut,
            true,
            true,
            false
        )

        TridentMainApplication.mBrazeManager?.enable()

        // Runs even when mBrazeManager is null.
        BrazeInAppMessageManager.getInstance()
            .ensureSubscribedToInAppMessageEvents(TridentMainApplication.getInstance())
    }

    override suspend fun doWork(): Result {
        return coroutineScope {
            Timber.e("[Braze] download job checking to see if we have work")
            val brazeLabelingRepo = Bootstrapper.serviceDirectory.labelingService
            val appMessaging = AppPreferences.isAppMessagingEnabled(TridentMainApplication.getInstance())
            Timber.i("[Braze] appMessaging::>$appMessaging")
            try {
                // An IOException from the download goes to the first catch. A null result skips
                // both the SDK update and the list update.
                val whitelistedJson: String? = brazeLabelingRepo.getBrazeWhiteList()
                Timber.i("[Braze] Download completed")
                Timber.i("[Braze] Account Id: ${LibreSessionStore.getAccountId()}")
                if (appMessaging && !whitelistedJson.isNullOrEmpty()) {
                    // Re-initialize the SDK if the session timeout has changed.
                    val sessionTimeout =
                        Bootstrapper.sharedPreferences.getInt(
                            "braze_timeout",
                            com.renlalio.trident.app.services.labeling.BrazeConfigList.sessionTimeout
                        )
                    // Malformed text throws here and ends in the Throwable catch, before the delay
                    // reset.
                    val jsonObject = JSONObject(whitelistedJson)
                    retryDelaySeconds = 0L
                    if (jsonObject.has("sessionTimeoutMinutes")) {
                        Timber.i("[Braze] SessionTimeout sessionTimeout::>$sessionTimeout")
                        Timber.i("[Braze] SessionTimeoutMinutes::>${jsonObject.getInt("sessionTimeoutMinutes")}")
                        // For example, a stored value of 30 and a JSON value of 45 reinitialize
                        // with 45. Equal values leave the SDK alone.
                        if (sessionTimeout != jsonObject.getInt("sessionTimeoutMinutes")) {
                            Timber.i("[Braze] Session Time out changed.")
                            initializeBraze(jsonObject.getInt("sessionTimeoutMinutes"))
                        }
                    }
                }
                val newConfigList = whitelistedJson
                // update the config list with the latest data
                if (newConfigList != null) {
                    // The raw string is passed even when messaging is disabled or the string is
                    // empty.
                    BrazeConfigList.updateList(newConfigList)
                }
            } catch (ex: IOException) {
                Timber.i("[Braze] Network error: ${ex.message}")
                if (appMessaging)
                    scheduleRetry(TridentMainApplication.getInstance())
                Result.retry()
            } catch (ex: Throwable) {
                Timber.i("[Braze] JSON ${ex.message}")
                if (appMessaging)
                    scheduleRetry(TridentMainApplication.getInstance())
                Result.retry()
            }
            Result.success()
        }
    }
}
