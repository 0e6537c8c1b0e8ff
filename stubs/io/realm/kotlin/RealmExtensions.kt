// Stand-in for Realm Java's Kotlin extension io.realm.kotlin.where: realm.where<T>() for
// realm.where(T::class.java).
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)
