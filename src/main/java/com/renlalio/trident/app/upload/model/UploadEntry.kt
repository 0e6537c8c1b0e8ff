package com.renlalio.trident.app.upload.model

import com.google.gson.JsonObject
import java.time.ZonedDateTime

/** The entry one queued record uploads: the stored item's record number, time and properties. */
class UploadEntry(recordNumber: Long, isDeleted: Boolean, timestamp: ZonedDateTime, extendedProperties: JsonObject) :
    Entry(recordNumber, isDeleted, timestamp, timestamp, extendedProperties)
