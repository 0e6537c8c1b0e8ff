package com.renlalio.trident.app.database

import com.renlalio.trident.app.database.ext.hasAnnotation
import com.renlalio.trident.app.database.managers.DataRetentionManager
import com.renlalio.trident.app.database.managers.DataRetentionManager.EntityEvent
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3FastDataEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3HistoricalReadingEvent
import io.realm.Realm
import io.realm.RealmModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

object DatabaseListener {


    class SavePrimaryKeyAction(private val thisSave: RealmModel) : (Realm) -> Unit {
        override fun invoke(realm: Realm) {
            savePrimaryKey(realm)
        }

        // Assigns the next primary key (current max + 1) when the field is still unset, then stores the model.
        fun savePrimaryKey(realm: Realm) {
            if (thisSave.hasAnnotation()) {
                // The next key always comes from the SensorEntity table and its key field,
                // whatever the class of thisSave. A missing schema, missing key or empty table
                // gives 0, so the first key is 1; a max of 41 gives 42.
                val primaryKey = realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let {
                    realm.where(SensorEntity::class.java).max(it)?.toLong() ?: 0L
                } ?: 0L
                val newPrimaryKey = primaryKey + 1

                // getDeclaredField throws NoSuchFieldException, not caught here, when thisSave's
                // own class has no field with that name; inherited fields are not found.
                realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let { primaryKey ->
                    thisSave.javaClass.getDeclaredField(primaryKey).apply {
                        try {
                            val originallyAccessible = isAccessible
                            isAccessible = true
                            // Only a null field is filled, so a key the caller already set is
                            // kept, and a primitive long field, never null, is left unchanged.
                            if (get(thisSave) == null) {
                                set(thisSave, newPrimaryKey)
                            }
                            isAccessible = originallyAccessible
                        } catch (e: IllegalArgumentException) {
                            // set rejects a value of the wrong field type with
                            // IllegalArgumentException; it is rethrown naming the field.
                            throw IllegalArgumentException("Primary key field $primaryKey must be of type Long to set a primary key automatically")
                        }
                    }
                }

                // insertOrUpdate overwrites a stored object with the same key, while insert below
                // does not.
                realm.insertOrUpdate(thisSave)
            } else {
                realm.insert(thisSave)
            }
        }
    }
    /**
     * Same steps and key source as SavePrimaryKeyAction.
     */
    class SavePrimaryKeyActionCopy(private val thisSave: RealmModel) : (Realm) -> Unit {
        override fun invoke(realm: Realm) {
            savePrimaryKey(realm)
        }

        // Assigns the next primary key (current max + 1) when the field is still unset, then stores the model.
        fun savePrimaryKey(realm: Realm) {
            if (thisSave.hasAnnotation()) {
                val primaryKey = realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let {
                    realm.where(SensorEntity::class.java).max(it)?.toLong() ?: 0L
                } ?: 0L
                val newPrimaryKey = primaryKey + 1

                realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let { primaryKey ->
                    thisSave.javaClass.getDeclaredField(primaryKey).apply {
                        try {
                            val originallyAccessible = isAccessible
                            isAccessible = true
                            if (get(thisSave) == null) {
                                set(thisSave, newPrimaryKey)
                            }
                            isAccessible = originallyAccessible
                        } catch (e: IllegalArgumentException) {
                            throw IllegalArgumentException("Primary key field $primaryKey must be of type Long to set a primary key automatically")
                        }
                    }
                }

                realm.insertOrUpdate(thisSave)

            } else {
                realm.insert(thisSave)
            }
        }
    }



    /**
     * Same steps and key source as SavePrimaryKeyAction.
     */
    class SavePrimaryKeyHandler(private val thisSave: RealmModel) : (Realm) -> Unit {
        override fun invoke(realm: Realm) {
            savePrimaryKey(realm)
        }

        // Assigns the next primary key (current max + 1) when the field is still unset, then stores the model.
        fun savePrimaryKey(realm: Realm) {
            if (thisSave.hasAnnotation()) {
                val primaryKey = realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let {
                    realm.where(SensorEntity::class.java).max(it)?.toLong() ?: 0L
                } ?: 0L
                val newPrimaryKey = primaryKey + 1

                realm.schema[SensorEntity::class.java.simpleName]?.primaryKey?.let { primaryKey ->
                    thisSave.javaClass.getDeclaredField(primaryKey).apply {
                        try {
                            val originallyAccessible = isAccessible
                            isAccessible = true // required to read private fields
                            if (get(thisSave) == null) {
                                set(thisSave, newPrimaryKey)
                            }
                            isAccessible = originallyAccessible
                        } catch (e: IllegalArgumentException) {
                            throw IllegalArgumentException("Primary key field $primaryKey must be of type Long to set a primary key automatically")
                        }
                    }
                }

                realm.insertOrUpdate(thisSave)
            } else {
                realm.insert(thisSave)
            }
        }
    }


    private object HexByteFormatter : (Byte) -> CharSequence {
        override fun invoke(value: Byte): CharSequence {
            return formatHex(value)
        }

        fun formatHex(b: Byte): CharSequence {
            // %02x prints two lowercase hex digits and treats negative bytes as unsigned: 10 gives
            // "0a", -1 gives "ff".
            return String.format("%02x", b)

        }
    }

    /**
     * Same output as HexByteFormatter.
     */
    private object HexByteFormatterCopy : (Byte) -> CharSequence {
        override fun invoke(value: Byte): CharSequence {
            return formatHex(value)
        }

        fun formatHex(b: Byte): CharSequence {
            return String.format("%02x", b)

        }
    }

    // Orders glucose readings by ascending life count.
    class LifeCountComparator<T> : Comparator<Any?> {
        override fun compare(left: Any?, right: Any?): Int {
            // Both arguments must be GlucoseReadingEntity; any other value, or null, makes the
            // cast throw.
            return compareValues((left as GlucoseReadingEntity).lifeCount, (right as GlucoseReadingEntity).lifeCount)
        }
    }

    // Suspends until the given job has finished.
    private suspend fun processLibre3JobAwaiter(job: Job) {
        // join returns once the job completes, whether it finished, failed or was cancelled, and
        // does not rethrow the job's failure.
        job.join()
    }

    // Runs the delayed purge of older glucose readings on the IO dispatcher.
    private suspend fun libre3JobCoroutine() = withContext(Dispatchers.IO) {
        delayedEventCoroutine()
    }

    private suspend fun delayedEventCoroutine() {
        // The purge starts only after this 5000 ms wait, once per call.
        DataRetentionSettings.waitMillis(5000)
        DataRetentionManager.purgeOlderRecords(EntityEvent.GlucoseReadingEntityEvent)

    }

    private suspend fun cgmRecordFlowCollector(record: Any?) {
        // Records of any other type are ignored.
        when (record) {
            is MSLibre3FastDataEvent -> {
                val lifeCount = record.lifeCount
                // Message is built but not logged.
                "MSLibre3FastDataEvent received: lifeCount $lifeCount"
                handleFastDataEvent(record)
            }
            is MSLibre3HistoricalReadingEvent -> {
                // An empty historical batch still reaches the handler, with lifeCount null and
                // length 0.
                val lifeCount = record.data.firstOrNull()?.lifeCount
                val length = record.data.size
                // Message is built but not logged.
                "MSLibre3HistoricalReadingEvent received: lifeCount:$lifeCount, $length"
                handleHistoricalReadingEvent(record)
            }
        }
    }

}
