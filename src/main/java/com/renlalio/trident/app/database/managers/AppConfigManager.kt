/*
 * Keeps named configuration entries in the default Realm and hands callers detached copies, so
 * they can be changed outside a transaction. upsert first looks up the name with findByName, then
 * either edits that copy and writes it back through update, or builds a new entity and inserts it.
 * update runs the write on the IO dispatcher and holds the calling thread until the write
 * finishes. getAll and clearAll work on every stored entry at once.
 */
package com.renlalio.trident.app.database.managers

import app.glucose2.ConfigSource
import com.renlalio.trident.app.database.ext.executeTransaction
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.entities.AppConfigEntity
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object AppConfigManager : BaseDatabaseManager(), AppConfigRepository {
    override fun findByName(name: String): AppConfigEntity? {
        return getDefaultRealm().use { realm ->
            val query = realm.where<AppConfigEntity>()
            query.equalTo("configName", name)
            // copyFromRealm detaches the match, so it stays readable after use closes the realm.
            query.findFirst()?.let { realm.copyFromRealm(it) }
        }
    }

    /**
     * Updates the value of an existing config entry, or inserts a new entry
     * with the next config id when none exists for [name].
     */
    fun upsert(name: String, type: Int, value: String, source: ConfigSource): AppConfigEntity {
        var configItem: AppConfigEntity? = findByName(name)
        if (configItem != null) {
            // The item is a detached copy, so this change reaches storage only once update writes
            // it back.
            configItem.configValue = value
            this.update(configItem)
        } else {
            val newItem = AppConfigEntity(
                configName = name,
                configId = SequenceManager.nextAppConfigId,
                configValueType = type,
                configValue = value,
                configSource = source.sourceName(),
            )
            configItem = newItem

            insertOrUpdate(newItem)
        }

        return configItem
    }

    fun clearAll() {
        var isDeleted = false
        val realm = getDefaultRealm()

        realm.executeTransaction {
            val rowsDeleted = it.where<AppConfigEntity>().findAll().deleteAllFromRealm()
            isDeleted = rowsDeleted
        }

        // The realm is closed only after executeTransaction returns.
        realm.close()
    }

    fun getAll(): List<AppConfigEntity> {
        return getDefaultRealm().use { realm ->
            realm.copyFromRealm(realm.where<AppConfigEntity>().findAll())
        }
    }

    // Writes on the IO dispatcher and blocks until the write has finished.
    @Synchronized
    fun update(appConfig: AppConfigEntity): Boolean {
        // Stays false when runSafely caught an exception during the write.
        var value = false

        val job = GlobalScope.launch(Dispatchers.IO) {
            value = withContext(Dispatchers.IO) {
                runSafely {
                    insertOrUpdate(appConfig)
                }
            }
        }

        // Joining inside runBlocking keeps the caller waiting, and @Synchronized lets only one
        // update run at a time.
        runBlocking {
            job.join()
        }

        return value
    }
}
