// Stand-in for Realm Java's io.realm.exceptions.RealmPrimaryKeyConstraintException: thrown when an
// object is added under a primary key value that is already stored.
package io.realm.exceptions

class RealmPrimaryKeyConstraintException(message: String) : RuntimeException(message)
