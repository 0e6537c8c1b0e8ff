// Stand-in for Realm Java's io.realm.DynamicRealm, the untyped realm handed to a migration. It only
// types RealmMigration.migrate; the in-memory store never migrates, so no instance is ever made.
package io.realm

class DynamicRealm private constructor()
