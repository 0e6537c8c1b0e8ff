/*
 * Stores and reads alarm configuration records in the default Realm. add and update write on an IO
 * coroutine while the calling thread blocks until it ends, so callers get a finished result. Each
 * write goes through createOrUpdate, which opens and closes its own realm per call. The reads
 * return detached copies taken before their realm closes.
 */
package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.database.ext.createOrUpdate
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.transaction
import com.renlalio.trident.app.entities.AlarmConfigEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object AlarmConfigManager : BaseDatabaseManager() {
    /**
     * Serializes add calls on this object, so one call finishes taking an id and storing its
     * entity before the next call starts.
     */
    @Synchronized
    fun add(type: Int,
            enabled: Boolean,
            threshold: Double,
            soundType: Int,
            soundSetting: String,
            tolerance: Double,
            f_high: Double,
            overrideDND: Boolean): AlarmConfigEntity {

        // This default entity is what gets returned if the coroutine never assigns ret.
        var ret = AlarmConfigEntity()

        val job = GlobalScope.launch(Dispatchers.IO) {
            ret = withContext(Dispatchers.IO) {
                val alarmConfig = AlarmConfigEntity(
                    SequenceManager.nextAlarmConfigId,
                    type,
                    enabled,
                    threshold,
                    soundType,
                    soundSetting,
                    tolerance,
                    f_high,
                    overrideDND)

                alarmConfig.createOrUpdate()

                alarmConfig
            }
        }

        // Blocks the caller until the write finishes, so ret holds the stored entity when it is
        // returned.
        runBlocking { job.join() }

        return ret
    }

    fun deleteAll(): Boolean {
        var isDeleted = false

        val realm = getDefaultRealm()
        realm.transaction {
            // deleteAllFromRealm reports false when no rows matched, and the realm is closed once
            // transaction returns.
            isDeleted = it.where(AlarmConfigEntity::class.java).findAll().deleteAllFromRealm()
        }

        return isDeleted
    }

    val all: List<AlarmConfigEntity>
        get() {
            getDefaultRealm().use { r ->
                val query = r.where(AlarmConfigEntity::class.java)
                val results = query.findAll()
                // The copies are detached from the realm, so they stay readable after use closes
                // it.
                return r.copyFromRealm(results)
            }
        }

    fun getByAlarmType(alarmType: Int?): List<AlarmConfigEntity> {
        getDefaultRealm().use { r ->
            val query = r.where(AlarmConfigEntity::class.java)
            query.equalTo("alarmType", alarmType)
            val results = query.findAll()
            return r.copyFromRealm(results)
        }
    }

    fun update(alarmConfig: AlarmConfigEntity): Boolean {
        var rc = false

        // rc takes the value runSafely yields, and the caller blocks on job until it is set.
        val job = GlobalScope.launch(Dispatchers.IO) {
            rc = withContext(Dispatchers.IO) {

                runSafely {
                    val realmObj = getDefaultRealm().use { r ->
                        val query = r.where(AlarmConfigEntity::class.java)
                        query.equalTo(
                            "id", alarmConfig.id
                        )
                        // The copy lets the match outlive the realm that use closes; null means no
                        // row has this id.
                        query.findFirst()?.let { r.copyFromRealm(it) }
                    }

                    if (realmObj != null) {
                        alarmConfig.createOrUpdate()
                    } else {
                        // no existing object found, create as a new one
                        alarmConfig.id = SequenceManager.nextAlarmConfigId
                        alarmConfig.createOrUpdate()
                    }
                }
            }
        }

        runBlocking { job.join() }

        return rc
    }
}
