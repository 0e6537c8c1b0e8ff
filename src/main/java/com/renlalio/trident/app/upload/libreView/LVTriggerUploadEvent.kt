package com.renlalio.trident.app.upload.libreView

/** Sent when a record has been queued while signed in, so the queue is uploaded. */
class LVTriggerUploadEvent : LVEvent()
