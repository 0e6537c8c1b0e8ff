package com.renlalio.trident.app.upload.libreView

/** Told of every transition of the upload state machine. */
interface LibreViewStateMachineDelegate {
    fun stateMachine(machine: LibreViewStateMachine, didTransitFromInitialState: LibreViewUploadState, toFinalState: LibreViewUploadState)
}
