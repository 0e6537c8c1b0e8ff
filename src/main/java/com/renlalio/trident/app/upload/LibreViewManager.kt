/*
 * Schedules uploads of queued records and handles their results. A state machine reads the queue
 * size from this object and reports its transitions back. When it enters Uploading, an upload
 * starts at once if more than 15 seconds have passed since the last one. Otherwise a delay is set,
 * and a background loop waits it out before calling processDelayedUDO. The upload times, the delay
 * and the startUDODelayTimer flag are shared by the state machine callback and that loop.
 * handleWorkerResponse takes the worker's outcome, removes the uploaded records and posts a
 * success or failure event.
 */
package com.renlalio.trident.app.upload

import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.database.DataRetentionSettings
import com.renlalio.trident.app.database.managers.DataRetentionManager
import com.renlalio.trident.app.database.managers.UploadQueueManager
import com.renlalio.trident.app.entities.UploadQueueRecordEntity
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.repository.ServerBaseRepository
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.upload.UDOWorker.UploadData
import com.renlalio.trident.app.upload.libreView.DisableConnectedAppsAndSignOut
import com.renlalio.trident.app.upload.libreView.LVSensorEndedEvent
import com.renlalio.trident.app.upload.libreView.LVTriggerUploadEvent
import com.renlalio.trident.app.upload.libreView.LVUploadFailedEvent
import com.renlalio.trident.app.upload.libreView.LVUploadSuccessEvent
import com.renlalio.trident.app.upload.libreView.LibreViewStateMachine
import com.renlalio.trident.app.upload.libreView.LibreViewStateMachineDatasource
import com.renlalio.trident.app.upload.libreView.LibreViewStateMachineDelegate
import com.renlalio.trident.app.upload.libreView.LibreViewUploadState
import com.renlalio.trident.app.util.NotificationUtils
import errors.UploadErrorType
import responses.UploadResponse
import connectivity.NetworkChecks
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object LibreViewManager :LibreViewStateMachineDatasource, LibreViewStateMachineDelegate {
    /**
     * Minimum spacing in milliseconds between uploads, measured from lastUploadTime.
     */
    private const val UDO_TIMEOUT_INTERVAL :Long =  15000L
    private const val LOOP_TIMEOUT :Long =  1000L
    private val TAG = javaClass.name
    private const val RECEIVER_ID_LIBREVIEW_UPLOAD = "RECEIVER_ID_LIBREVIEW_UPLOAD"
    private val eventBus: EventBus = EventBus.getInstance()

    private var currentUploadTime: Long = 0
    private var lastUploadTime: Long = 0
    private var udoDelayInterval :Long = 0
    /**
     * Set by stateMachine and cleared by the monitor loop once the delayed work has run; while it
     * is true, further Uploading transitions keep the pending delay unchanged.
     */
    @Volatile
    private var startUDODelayTimer: Boolean = false
    var libreViewStateMachine: LibreViewStateMachine = LibreViewStateMachine()
    var counter: Int = 0

    init {
        // Delegate and datasource are assigned before initialize so that any callbacks made during
        // initialization already reach this object.
        libreViewStateMachine.delegate = this
        libreViewStateMachine.datasource = this
        libreViewStateMachine.initialize()
    }

    //Monitors Upload record and triggers UDO upload request once required time interval is reached.
    private val udoMonitorJob = GlobalScope.launch(Dispatchers.Default) {
        // Polls the flag once every LOOP_TIMEOUT (1 second). The flag is cleared only after
        // processDelayedUDO returns, so a transition during the wait cannot arm a second delay.
        while (true) {
            if(startUDODelayTimer){
                Logger.info(TAG, "udoMonitorJob UDO Delayed udoDelayInterval $udoDelayInterval")
                delay(udoDelayInterval)
                synchronized(LibreViewManager) {
                    processDelayedUDO()
                    startUDODelayTimer = false
                }
            }else{
                delay(LOOP_TIMEOUT)
            }
        }
    }

    /** Starts an upload when the upload listener has queued a record or the sensor's end. */
    fun subscribeToEventbus() {
        eventBus.registerEvent(RECEIVER_ID_LIBREVIEW_UPLOAD, LVTriggerUploadEvent::class.java, false) {
            libreViewStateMachine.triggerUpload()
        }
        eventBus.registerEvent(RECEIVER_ID_LIBREVIEW_UPLOAD, LVSensorEndedEvent::class.java, false) {
            libreViewStateMachine.triggerUpload()
        }
    }

   /**
    * Locks the same object monitor as stateMachine, so the two never change the shared upload
    * times at once.
    */
   @Synchronized
    private fun processDelayedUDO(){
        // When the user is signed out, nothing happens here, but the loop still clears the flag
        // afterwards.
        if(LibreAccountManager.isLoggedIn()){
            // The state machine is reset on both paths; when canStopAfterSensorEnd is true, no
            // upload is made.
            if(libreViewStateMachine.canStopAfterSensorEnd()){
                libreViewStateMachine.resetStateMachine()
                return
            }
            libreViewStateMachine.resetStateMachine()
            currentUploadTime = Date.from(Instant.now()).time
            var interval: Long = currentUploadTime - lastUploadTime
            // The clock went backwards. Setting lastUploadTime to 0 makes the interval equal to
            // the current epoch time, which is positive.
            if (currentUploadTime < lastUploadTime) {
                var lastUploadDate = Date.from(Instant.ofEpochMilli(lastUploadTime))
                var currentUploadDate = Date.from(Instant.ofEpochMilli(currentUploadTime))
                Logger.info(TAG, "processDelayedUDO (currentUploadTime < lastUploadTime)" +
                            "\nlastUploadDate $lastUploadDate lastUploadTime $lastUploadTime " +
                            "\ncurrentUploadDate $currentUploadDate currentUploadTime $currentUploadTime"+
                            " \ninterval $interval" +
                            " udoDelayInterval ${UDO_TIMEOUT_INTERVAL - interval}")
                lastUploadTime = 0
            }
            // Recomputed after any reset; from here on it is used only for logging.
            interval = currentUploadTime - lastUploadTime
            var lastUploadDate = Date.from(Instant.ofEpochMilli(lastUploadTime))
            var currentUploadDate = Date.from(Instant.ofEpochMilli(currentUploadTime))
            Logger.info(TAG, "processDelayedUDO enqueueUploadRequest dates" +
                    "\nlastUploadDate $lastUploadDate lastUploadTime $lastUploadTime " +
                    "\ncurrentUploadDate $currentUploadDate currentUploadTime $currentUploadTime"+
                    " \ninterval $interval" +
                    " udoDelayInterval ${UDO_TIMEOUT_INTERVAL - interval}")
            enqueueUploadRequest()
        }
    }
    /**
     * Stores currentUploadTime as the last upload time before the network check, so an attempt
     * that fails for lack of network still counts toward the 15 second spacing.
     */
    fun enqueueUploadRequest() {
        lastUploadTime = currentUploadTime
        updateUploadRecordsLimit()
        // With no network, a failure event carrying the networkUnreachable error type is sent and
        // no upload is started.
        if (!NetworkChecks.isNetworkAvailable(TridentMainApplication.getAppContext())) {
            eventBus.sendEvent(LVUploadFailedEvent(UploadErrorType.fromStatusCode(UploadErrorType.networkUnreachable.statusCode())))
        } else {
            UploadData.uploadUDOData()
        }
    }

    /**
     * Called with the upload outcome. On failure, statusCode is mapped to an error type (and a
     * refused session token signs the user out); on success, the confirmed records are removed and
     * a success event follows.
     */
    fun handleWorkerResponse(isSuccess: Boolean, uploadResponse: UploadResponse?, statusCode: Int) {
        if (isSuccess) {
            Logger.info(TAG, "Upload Success...")
            if (uploadResponse != null) {
                try {
                    // Synced records are purged only when purging is enabled in the retention
                    // settings.
                    if (DataRetentionSettings.isPurgeEnabled()) {
                        DataRetentionManager.purgeSyncedRecords(uploadResponse)
                    }

                    // Only the queue records whose tokens appear in the response are deleted; an
                    // empty token list leaves the queue untouched.
                    if (uploadResponse.uploadedRecords().tokens().isNotEmpty()) {
                        val tokenCount = uploadResponse.uploadedRecords().tokens().size
                        Logger.debug(TAG, "Token count: $tokenCount")

                        UploadQueueManager.deleteRecords(uploadResponse.uploadedRecords().tokens())
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, "Error purging the records from the Database ")
                }
            }
            eventBus.sendEvent(LVUploadSuccessEvent())
        } else {
            eventBus.sendEvent(LVUploadFailedEvent(UploadErrorType.fromStatusCode(statusCode)))
            if (statusCode in NumeraApiUtil.SESSION_REFUSED) eventBus.sendEvent(DisableConnectedAppsAndSignOut())
        }
    }

    override fun numberOfRemainingUploads(stateMachine: LibreViewStateMachine): Int {
        // The queue is read before the sign-out check. A signed-out user, a null queue or an empty
        // queue all give 0.
        val records = UploadQueueManager.getAll()
       return if (!LibreAccountManager.isLoggedIn()) {
            Logger.info(TAG, "LibreViewManager: Returned from numberOfRemainingUploads, as user signed out.")
            0
        } else if (records.isNullOrEmpty()) {
            Logger.info(TAG, "LibreViewManager: Returned from numberOfRemainingUploads, as empty.")
            0
        } else {
            Logger.info(TAG, "Records left in upload Q: ${records.size}")
           records.size
        }
    }
    @Synchronized
    override fun stateMachine(machine: LibreViewStateMachine, didTransitFromInitialState: LibreViewUploadState,toFinalState: LibreViewUploadState) {
        Logger.info(TAG, "stateMachine() Final State $toFinalState")
        // Only transitions into Uploading act; every other final state is only logged.
        if(toFinalState == LibreViewUploadState.Uploading){
            //Calculate total interval
            currentUploadTime = Date.from(Instant.now()).time
            var interval:Long =  currentUploadTime - lastUploadTime
            // Same backwards-clock handling as in processDelayedUDO.
            if (currentUploadTime < lastUploadTime) {
                var lastUploadDate = Date.from(Instant.ofEpochMilli(lastUploadTime))
                var currentUploadDate = Date.from(Instant.ofEpochMilli(currentUploadTime))
                Logger.info(TAG, "stateMachine() (currentUploadTime < lastUploadTime)" +
                            "\nlastUploadDate $lastUploadDate lastUploadTime $lastUploadTime " +
                            "\ncurrentUploadDate $currentUploadDate currentUploadTime $currentUploadTime"+
                            " \ninterval $interval" +
                            " udoDelayInterval ${UDO_TIMEOUT_INTERVAL - interval}")
                lastUploadTime = 0
            }
            interval = currentUploadTime - lastUploadTime
            var lastUploadDate = Date.from(Instant.ofEpochMilli(lastUploadTime))
            var currentUploadDate = Date.from(Instant.ofEpochMilli(currentUploadTime))
            Logger.info(TAG, "stateMachine() enqueueUploadRequest dates" +
                    "\nlastUploadDate $lastUploadDate lastUploadTime $lastUploadTime " +
                    "\ncurrentUploadDate $currentUploadDate currentUploadTime $currentUploadTime"+
                    " \ninterval $interval" +
                    " udoDelayInterval ${UDO_TIMEOUT_INTERVAL - interval}")

            //If interval is greater than 15 seconds, upload the records immediately
            if(interval > UDO_TIMEOUT_INTERVAL){
                enqueueUploadRequest()
            }else{
                //Otherwise wait for the rest of the 15 seconds, then upload the records
                if(!startUDODelayTimer){
                     udoDelayInterval =  (UDO_TIMEOUT_INTERVAL - interval)
                     Logger.info(TAG, "stateMachine() interval $interval udoDelayInterval $udoDelayInterval ms")
                     startUDODelayTimer = true
                }
            }
        }
    }
    /**
     * While Do Not Disturb is active, a limit id of Int.MAX_VALUE is replaced once by the id of
     * UploadQueueManager.findFirst(), or by 0 when the queue is empty. That value then stays fixed
     * until Do Not Disturb ends, when it is set back to Int.MAX_VALUE.
     */
    fun updateUploadRecordsLimit(){
        var uploadQueueLimitRecordId = UploadQueueRecordEntity.uploadQueueLimitRecordId()
        Logger.info(TAG, "UploadQueueLimitRecordId::>${uploadQueueLimitRecordId}")
        if(NotificationUtils.isDndOn()) {
            if (UploadQueueRecordEntity.uploadQueueLimitRecordId() == Int.MAX_VALUE) {
                val lastRecord = UploadQueueManager.findFirst()
                Logger.info(TAG, "lastRecord::>${lastRecord?.id}")
                UploadQueueRecordEntity.setUploadQueueLimitRecordId(lastRecord?.id ?: 0)
            }
        }else{

            if (UploadQueueRecordEntity.uploadQueueLimitRecordId() != Int.MAX_VALUE) {
                UploadQueueRecordEntity.setUploadQueueLimitRecordId(Int.MAX_VALUE)
                uploadQueueLimitRecordId = UploadQueueRecordEntity.uploadQueueLimitRecordId()
                Logger.info(TAG, "NOT DND UploadQueueLimitRecordId::>${uploadQueueLimitRecordId}")
            }
        }
    }

    /**
     * Asks the account server for the sensor transition status and stores it through
     * ServerBaseRepository; a failed request is only logged, so the status stays unknown.
     */
    fun requestServerStatus() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val response = ServiceDirectory.INSTANCE.numeraWebApi()
                    .requestServerStatus(NumeraWebApi.ServerStatusParameters(LibreAccountManager.getAccount()?.userToken))
                ServerBaseRepository.setServerStatus(response.status)
            } catch (e: Exception) {
                Logger.error(TAG, "requestServerStatus failed: ${e.message}")
            }
        }
    }
}
