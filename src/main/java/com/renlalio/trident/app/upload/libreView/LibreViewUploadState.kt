package com.renlalio.trident.app.upload.libreView

/** Where the LibreView upload state machine stands. */
enum class LibreViewUploadState {
    Idle,
    Uploading
}
