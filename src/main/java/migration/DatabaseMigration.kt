/*
 * Upgrades a stored database from an older schema version to the one RealmDatabaseConfig sets.
 */
package migration

import io.realm.DynamicRealm
import io.realm.RealmMigration

class DatabaseMigration : RealmMigration {
    /**
     * The object store keeps nothing between runs, so every database starts at the current schema
     * and no version step has data to carry over.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) = Unit
}
