// Stand-in for Realm Java's io.realm.RealmModel: the marker interface of classes the object store
// keeps. Realm's native core can't load under Robolectric, so ObjectStore.kt holds them in memory.
package io.realm

interface RealmModel
