package com.renlalio.trident.app.upload.libreView

/** Sent when the sensor's end has been queued while signed in, so the queue is uploaded. */
class LVSensorEndedEvent : LVEvent()
