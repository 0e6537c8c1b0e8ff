// Stand-in for Realm Java's io.realm.RealmConfiguration and its Builder. The in-memory store is
// chosen by the configuration's name; directory, schema version, migration and key are kept but
// not used, since nothing is written to disk.
package io.realm

import java.io.File

class RealmConfiguration private constructor(
    /** Realm instances opened with configurations of the same name share one store. */
    internal val name: String,
    internal val directory: File?,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?,
    internal val encryptionKey: ByteArray?
) {
    class Builder {
        private var name = "default.realm"
        private var directory: File? = null
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null
        private var encryptionKey: ByteArray? = null

        init {
            // As with Realm, a configuration can only be built once Realm.init has run.
            check(Realm.initialized) { "Call `Realm.init(Context)` before creating a RealmConfiguration" }
        }

        fun name(filename: String): Builder {
            require(filename.isNotEmpty()) { "A non-empty filename must be provided" }
            name = filename
            return this
        }

        fun directory(directory: File): Builder {
            this.directory = directory
            return this
        }

        fun schemaVersion(schemaVersion: Long): Builder {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher. Yours was: $schemaVersion" }
            this.schemaVersion = schemaVersion
            return this
        }

        fun migration(migration: RealmMigration): Builder {
            this.migration = migration
            return this
        }

        fun encryptionKey(key: ByteArray): Builder {
            require(key.size == 64) { "The provided key must be 64 bytes. Yours was: ${key.size}" }
            encryptionKey = key.copyOf()
            return this
        }

        fun build(): RealmConfiguration =
            RealmConfiguration(name, directory, schemaVersion, migration, encryptionKey)
    }
}
