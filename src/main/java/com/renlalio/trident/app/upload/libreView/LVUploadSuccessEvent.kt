package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.frameworks.eventbus.Event

/** Sent when an upload to LibreView has been accepted. */
class LVUploadSuccessEvent : Event()
