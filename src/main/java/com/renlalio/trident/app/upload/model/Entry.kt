/*
 * Base for upload entries, holding a record number, a local ISO timestamp and an
 * extended-properties JSON object. The four-argument constructor stores the UTC factory timestamp
 * and marks deletions. The five-argument constructor runs it first, then copies the caller's
 * properties on top.
 */
package com.renlalio.trident.app.upload.model

import com.google.gson.JsonObject
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

abstract class Entry() {
    var recordNumber: Long = 0
    var timestamp: String? = null

    val extendedProperties = com.google.gson.JsonObject()

    companion object {
        val ACTION = "action"
        val DELETED = "deleted"
        val FACTORY_TIMESTAMP = "factoryTimestamp"
    }

    protected constructor(
        recordNumber: Long,
        isDeleted: Boolean,
        timestampUtc: ZonedDateTime,
        timestampLocal: ZonedDateTime) : this() {
        this.recordNumber = recordNumber
        this.timestamp = timestampLocal.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

        val factoryTimestampInUTC = timestampUtc.withZoneSameInstant(ZoneId.of("UTC"))
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

        extendedProperties.addProperty(FACTORY_TIMESTAMP, factoryTimestampInUTC)

        // Deleted entries carry action = deleted; entries that are not deleted leave the key out.
        if (isDeleted) {
            extendedProperties.addProperty(ACTION, DELETED)
        }
    }

    protected constructor(
        recordNumber: Long,
        isDeleted: Boolean,
        timestampUtc: ZonedDateTime,
        timestampLocal: ZonedDateTime,
        extendedProperties:JsonObject
    ):this(recordNumber, isDeleted, timestampUtc, timestampLocal ){
        // Runs after the base constructor, so a caller key named factoryTimestamp or action
        // replaces the value set there.
        for ((key,extend) in extendedProperties.entrySet()) {
            this.extendedProperties.add(key,extend)
        }
    }
}
