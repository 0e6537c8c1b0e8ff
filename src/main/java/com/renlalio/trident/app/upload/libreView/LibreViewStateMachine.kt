package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.database.managers.SensorEntityManager

/**
 * Moves between Idle and Uploading: it goes to Uploading when the datasource reports records
 * waiting, and back to Idle when reset after an upload has been started. Each transition is
 * reported to the delegate.
 */
class LibreViewStateMachine {
    var delegate: LibreViewStateMachineDelegate? = null
    var datasource: LibreViewStateMachineDatasource? = null

    var state: LibreViewUploadState = LibreViewUploadState.Idle
        private set

    /** Starts from Idle and moves to Uploading at once when records are already waiting. */
    fun initialize() {
        state = LibreViewUploadState.Idle
        if (remainingUploads() > 0) {
            transitTo(LibreViewUploadState.Uploading)
        }
    }

    /** Moves to Uploading when records are waiting: a record was queued or the sensor ended. */
    fun triggerUpload() {
        if (remainingUploads() > 0) {
            transitTo(LibreViewUploadState.Uploading)
        }
    }

    fun resetStateMachine() {
        transitTo(LibreViewUploadState.Idle)
    }

    /** True once the sensor has ended and nothing is left to upload. */
    fun canStopAfterSensorEnd(): Boolean = SensorEntityManager.isSensorEnded() && remainingUploads() == 0

    private fun remainingUploads(): Int = datasource?.numberOfRemainingUploads(this) ?: 0

    private fun transitTo(finalState: LibreViewUploadState) {
        val initialState = state
        state = finalState
        delegate?.stateMachine(this, initialState, finalState)
    }
}
