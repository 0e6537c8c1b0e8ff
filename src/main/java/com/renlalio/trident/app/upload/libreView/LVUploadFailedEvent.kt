package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.frameworks.eventbus.Event
import errors.UploadErrorType

/** Sent when an upload to LibreView failed, with the reason. */
class LVUploadFailedEvent(val errorType: UploadErrorType) : Event()
