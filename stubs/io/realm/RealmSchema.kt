// Stand-in for Realm Java's io.realm.RealmSchema and RealmObjectSchema: looks a model class up by
// its simple name and tells which field carries @PrimaryKey.
package io.realm

class RealmSchema internal constructor() {
    /** The schema of the model class with this simple name, or null when no such class is known. */
    operator fun get(className: String): RealmObjectSchema? =
        Models.find(className)?.let { RealmObjectSchema(Models.primaryKey(it)?.name) }
}

/** primaryKey is the name of the @PrimaryKey field, or null when the class has none. */
class RealmObjectSchema internal constructor(val primaryKey: String?)
