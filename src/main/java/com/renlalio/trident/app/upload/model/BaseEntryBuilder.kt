/*
 * Shared helpers for upload entry builders: a record number that packs a sensor serial together
 * with a reading index, and a label for the carbohydrate unit. The last serial and its packed
 * value are kept in companion state, so repeated calls for the same sensor skip re-encoding.
 */
package com.renlalio.trident.app.upload.model

import app.units2.CarbUnit

abstract class BaseEntryBuilder {
    companion object {
        private var sensorSerialNumberCache: String = ""
        private var sensorUniqueIdCache = 0L

        private fun removingInvalidCharacters(sensorSerialNumber: String): String =
            Regex("[^A-Za-z0-9 ]").replace(sensorSerialNumber, "")

        fun generateRecordNumber(recordNumber: Int, sensorId: String) =
            createUniqueReadingIdentifier(sensorId, recordNumber)

        // Packs the base-32 sensor serial into the upper bits and the reading index into the low 19 bits.
        private fun createUniqueReadingIdentifier(sensorSerialNumber: String, index: Int): Long {
            val sensorUniqueId: Long
            // The cache is keyed on the raw serial, before invalid characters are stripped.
            if (sensorSerialNumberCache != sensorSerialNumber) {
                val sensorId = removingInvalidCharacters(sensorSerialNumber)
                sensorSerialNumberCache = sensorSerialNumber
                var mask: Long = 0
                for (i in 0 until sensorId.length) {
                    val charAt = sensorId[i]
                    val byte = "0123456789ACDEFGHJKLMNPQRTUVWXYZ".indexOf(charAt.uppercaseChar())
                    mask = mask shl 5 or byte.toLong()
                    sensorUniqueIdCache = mask
                }
                sensorUniqueId = mask
            } else {
                sensorUniqueId = sensorUniqueIdCache
            }

            // Example: serial "12" packs to 1, then 1*32+2 = 34, and index 7 gives (34 shl 19) or
            // 7 = 17825799. Indexes must stay below 524288 to keep clear of the serial bits.
            return sensorUniqueId shl 19 or index.toLong()
        }

        /**
         * SERVINGS maps to servings; any other unit, and null, maps to grams of carbs.
         */
        fun transformCarbohydrateUnit(carbsUnit: CarbUnit?): String =
            if (carbsUnit == CarbUnit.SERVINGS) "servings" else "grams of carbs"
    }
}
