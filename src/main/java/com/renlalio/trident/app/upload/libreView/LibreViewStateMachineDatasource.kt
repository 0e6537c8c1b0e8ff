package com.renlalio.trident.app.upload.libreView

/** Tells the upload state machine how much is waiting to be uploaded. */
interface LibreViewStateMachineDatasource {
    fun numberOfRemainingUploads(stateMachine: LibreViewStateMachine): Int
}
