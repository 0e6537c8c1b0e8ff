package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.transaction
import com.renlalio.trident.app.entities.UserEntity
import io.realm.kotlin.where

object UserEntityManager : BaseDatabaseManager() {

    /** Detached copies of every stored user, in stored order. */
    fun getUserEntityList(): List<UserEntity>? {
        return getDefaultRealm().use { realm ->
            realm.copyFromRealm(realm.where<UserEntity>().findAll())
        }
    }

    /** Keeps the user named [username] as the one stored user; null stores none. */
    fun setUser(username: String?) {
        transaction { realm ->
            realm.where<UserEntity>().findAll().deleteAllFromRealm()
            username?.let { realm.insert(UserEntity(it)) }
        }
    }
}
