// Stand-in for Realm Java's io.realm.RealmMigration, which a configuration carries to upgrade an
// on-disk schema. The in-memory store keeps no file between runs, so it never calls migrate.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
