package com.renlalio.trident.app.database.ext

import io.realm.Realm
import io.realm.RealmModel

// Runs the action inside a write transaction, opening one only if none is active, then closes the realm
fun Realm.transaction(action: (Realm) -> Unit) {
    use {
        // Nesting executeTransaction inside an active transaction throws, so an open one is reused
        // instead.
        if (!isInTransaction) {
            executeTransaction {
                action(this)
            }
        } else {
            action(this)
        }
    }
}

fun executeTransaction(realm: Realm = Realm.getDefaultInstance(),
                       transaction: (Realm) -> Unit) {
    realm.use { r ->
        r.executeTransaction { r ->
            transaction(r)
        }
    }
}

fun getDefaultRealm(): Realm {
    return Realm.getDefaultInstance()
}

fun <T : RealmModel> T.createOrUpdate() {
    val realm = getDefaultRealm()
    realm.transaction {
        it.insertOrUpdate(this)
    }
}

fun <T : RealmModel> T.hasAnnotation(): Boolean {
    // Only annotations declared on the runtime class itself count; inherited ones are not seen.
    return this::class.java.declaredAnnotations.any {
        it.annotationClass == RealmAnnotation::class
    }
}

// Runs the action in a write transaction on the default realm
fun transaction(action: (Realm) -> Unit) = getDefaultRealm().transaction(action)

// Stores the model in the default realm, in the write transaction running on this thread or a new one
@JvmName("insertOrUpdateModel")
fun insertOrUpdate(model: RealmModel) = transaction { it.insertOrUpdate(model) }

fun Realm.withTransaction(action: (Realm) -> Unit) = executeTransaction { action(it) }

@JvmName("hasAnnotationOf")
fun hasAnnotation(model: RealmModel): Boolean = model.hasAnnotation()

fun <T : RealmModel> T.insertOrUpdate() = insertOrUpdate(this)
